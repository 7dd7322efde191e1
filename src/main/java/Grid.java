// grid variables
public class Grid {

  /**
   * These defaults hold only until the sizing constructor recomputes them.
   */
  public static int gridWidth = 10, gridHeight = 8;
  public static int cellShift;
  public static AgentList[][] cells;

  // temporary variables
  public static int _loopIndex, _yIndex;

  public Grid() {
    // empty constructor
  }

  // grid methods
  public Grid(int cellShiftFactor) {

    // All grid state is static, so constructing a Grid reconfigures the one shared grid.
    cellShift = cellShiftFactor;
    // The width is converted to fixed point and then divided into cells of 2^cellShift units, with
    // +1 for the partial last cell. For example, width 640 with cellShift 13 gives 163840>>13 =
    // 20, so 21 columns.
    gridWidth = ((ShoalsCanvas.width << 8) >> cellShift) + 1;
    gridHeight = ((ShoalsCanvas.height << 8) >> cellShift) + 1;
    log("Resized... new grid - X: "+gridWidth+" Y:"+gridHeight);
    allocateCells();

  }

  public static final void allocateCells() {
    // Reallocating discards every agent held in the previous cells.
    cells = new AgentList[gridWidth][gridHeight];
    for (_loopIndex = 0; _loopIndex < gridWidth; _loopIndex++) {
      for (_yIndex = 0; _yIndex < gridHeight; _yIndex++) {
        cells[_loopIndex][_yIndex] = new AgentList();
      }
    }
  }

  public static final void addToCell(int x, int y, Boid agent) {
    // The indices must already lie inside the grid, because this call does no range check.
    cells[x][y].add(agent);
  }

  public static final void removeFromCell(int x, int y, Boid agent) {
    // Out-of-range coordinates are silently ignored.
    if (x < gridWidth && y < gridHeight && x >= 0 && y >= 0) {
      cells[x][y].remove(agent);
    }
  }

  // outlines every cell, unless the graph is hidden
  public static final void draw() {
    if (Shoals.hideGraph) {
      return;
    }
    Display.useHighlightColour();
    for (_loopIndex = 0; _loopIndex < gridWidth; _loopIndex++) {
      for (_yIndex = 0; _yIndex < gridHeight; _yIndex++) {
        // Cell coordinates are scaled back to pixels by >>8, e.g. cellShift 13 gives 32-pixel
        // squares.
        Display.graphics.drawRect((_loopIndex << cellShift) >> 8, (_yIndex << cellShift) >> 8, 1 << cellShift >> 8, 1 << cellShift >> 8);
      }
    }
  }

  //misc methods
  public static final void log(String s) {
    System.out.println(s);
  }

}
