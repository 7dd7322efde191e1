/*
 * Runs an AWT applet that builds a side panel, a separate controls window and a ShoalsCanvas, then
 * starts a background loop that ticks Display and repaints the canvas. Listeners on the AWT thread
 * do one of two things: they write tuning values straight into static fields of Camera, Boid and
 * Effect, or they queue numbered commands into a fixed array. processCommands drains that array on
 * the runner thread between frames, while run holds the canvas lock. Mouse commands reach
 * applyTool, which picks the left- or right-click mode and dispatches to tool methods that mostly
 * find an agent at the point and change its flags, size, links or selection. All state is static
 * and shared by the two threads. start must run before any listener or command, because it creates
 * every component and the command array.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

public class Shoals extends Applet
  implements ItemListener, ActionListener, AdjustmentListener, Runnable {

  /**
   * Starts true to match the East panel box. Command 40 flips this flag rather than reading the
   * box, so the two must agree from the start.
   */
  public static boolean eastPanelShown = true;
  public static boolean showStats = true;
  public static boolean activeLinks = true;
  public static boolean boundaries = true;
  public static boolean useSquareAlgorithm = false;
  public static boolean compactLayout = false;

  public static boolean advancedControls = false;

  public static boolean legacyCreatures = false;
  public static boolean fullCreatures = true;
  /**
   * Static initialisers run in textual order, so hideDetails, hideGraph, starfield and
   * creatureMode below read this value only after it is computed. With the shown defaults it is
   * true.
   */
  public static boolean basicCreatures = legacyCreatures || fullCreatures;
  public static boolean hideDetails = basicCreatures;
  public static boolean hideGraph = basicCreatures;
  public static boolean westPanelShown = false;
  public static boolean dragging = false;
  /**
   * These copy advancedControls only once, at class load. With advancedControls false,
   * collideSelfOnly and fullyGrownOffspring start false and explosions starts true. Changing
   * advancedControls later does not update any of them.
   */
  public static boolean collideSelfOnly = advancedControls;
  public static boolean rapidBirthRate = true;
  public static boolean fullyGrownOffspring = advancedControls;
  public static boolean starfield = basicCreatures;
  public static boolean explosions = !advancedControls;

  /**
   * Capacity of the command queue. queueCommand drops any command that arrives while 32 are
   * already waiting.
   */
  static final int COMMAND_LIMIT = 32;
  /**
   * Preallocated Command slots that are reused for every queued command. Only the first
   * commandCount entries hold current commands.
   */
  public static Command[] commands;

  public static ChoiceMenu noopChoice;
  public static ChoiceMenu showChoice;
  public static ChoiceMenu delayChoice;
  public static ChoiceMenu qualityChoice;
  public static ChoiceMenu brushChoice;
  public static ChoiceMenu creatureChoice;
  public static ChoiceMenu leftClickChoice;
  public static ChoiceMenu rightClickChoice;
  public static ChoiceMenu linkStyleChoice;

  public static int mutAmp = 64;
  public static int mutPhase = 64;
  public static int mutLen = 64;
  public static int mutE = 64;

  // STATE
  public static int running;
  /**
   * Number of filled slots in commands. queueCommand increments it, and processCommands resets it
   * to zero after running them.
   */
  public static int commandCount = 0;
  /**
   * Chooses what applyBrush does to the agent it hits: 1 deletes, 18 kills and 19 infects.
   * deleteAt, killAt and infectAt set it before stamping.
   */
  public static int toolMode;
  /**
   * When true, processCommands re-queues an apply-tool command at the last cursor position after
   * each drain, so the tool keeps acting every frame without new mouse events.
   */
  public static boolean hasPendingCommands = false;
  public static boolean showExhaust;
  public static boolean detectCollisions = true;
  public static boolean paused;
  /**
   * Frames left in a step run. The run loop decrements it on each unpaused pass and pauses the
   * simulation when it reaches zero; zero means no step run is active.
   */
  public static int stepsRemaining = 0;
  /**
   * Scratch integers reused by several methods: brush spacing in drawStroke, slider values in
   * adjustmentValueChanged, the move delta in dragAgentTo and the contact count in command 39.
   * They carry nothing from one call to the next.
   */
  public static int loopIndex;
  public static int temp;
  /**
   * Distance between the two agents of the last completed link, computed in finishLink.
   */
  public static int linkDistance;

  public static final Color panelColour = new Color(0xb0b0b0);
  /**
   * Stays true until the first tool call after a press. Single-shot tools such as grow, shrink,
   * clone and link act only while it is true, and brush tools stamp one point and then draw
   * strokes. releaseTool sets it back to true.
   */
  public static boolean firstPress = true;
  /**
   * Thread running the frame loop. It is volatile, so a thread assigned in a later start call is
   * seen by every other thread.
   */
  public static volatile Thread runner;
  public static Font font = new Font("Dialog", Font.BOLD, 12);

  public static Hortensius32Fast random = new Hortensius32Fast();

  /**
   * Grid offsets that brushOctagon and brushDisc use as loop counters, stepped by 0x800.
   */
  public static int brushDx;
  public static int brushDy;

  /**
   * Last position where a tool was applied. drawStroke draws from the new point back to here, and
   * command 3 sets it without acting.
   */
  public static int mouseX;
  public static int mouseY;

  /**
   * main sets this to 1, and start then resizes the applet to 320 by 512.
   */
  public static int standalone = 0;

  /**
   * Offset from the grabbed agent's position to the grab point, recorded on the first press.
   * dragAgentTo keeps this offset while it moves the selection.
   */
  public static int dragX;
  public static int dragY;
  /**
   * Agent the current press is acting on. unlinkAt and unlinkAllAt act only while it is null, so
   * each runs once per press; releaseTool clears it.
   */
  public static Boid dragAgent;
  public static Boid selectedAgent;
  /**
   * Temporary Boid made by linkAt. It follows the cursor as the loose end of a link being drawn,
   * and finishLink removes its links on release.
   */
  public static Boid linkAgent;
  public static Boid linkTarget;
  public static Boid brushTarget;
  public static Effect selectedLink;
  /**
   * Simulation state read and changed by the listeners and tools. start reads world.count through
   * refreshPopulation, so world must be set before start runs.
   */
  public static Camera world;
  /**
   * Quality value taken from qualityChoice, not a list position. start sets it to 7 in both
   * layouts.
   */
  public static int quality;

  /**
   * Item string of the most recent ItemEvent. itemStateChanged matches it against every menu and
   * several checkbox labels, and it persists between events.
   */
  public static String lastItem;

  /**
   * eastPanel sits at the applet's east edge, and controlsPanel lives inside controlFrame.
   */
  public static Panel eastPanel, controlsPanel;
  public static Panel backdropPanel;
  public static Panel southPanel;
  /**
   * Separate window holding controlsPanel. start builds it hidden, and command 41 shows or hides
   * it.
   */
  public static Frame controlFrame;

  public static Scrollbar populationSlider;
  public static Scrollbar eggsSlider;
  public static Scrollbar biasSlider;
  public static Scrollbar frictionSlider;
  public static Scrollbar speedSlider;
  public static Scrollbar likeSlider;
  public static Scrollbar sizeSlider;
  public static Scrollbar eggSizeSlider;
  public static Scrollbar gravitySlider;
  public static Scrollbar followSlider;
  public static Scrollbar timeSlider;
  public static Scrollbar exciteSlider;
  public static Scrollbar creaturesSlider;
  public static Scrollbar stiffnessSlider;
  public static Scrollbar elasticitySlider;
  public static Scrollbar viscositySlider;
  public static Scrollbar mutAmpSlider;
  public static Scrollbar mutPhaseSlider;
  public static Scrollbar mutLenSlider;
  public static Scrollbar mutESlider;

  /**
   * Canvas in the applet centre. run also synchronises on it, so a frame tick and a command drain
   * never overlap the canvas's own buffer rebuild.
   */
  public static ShoalsCanvas boidCanvas;

  public static Button restartButton;
  public static Button addButton;
  public static Button reproButton;
  public static Button clearButton;
  public static Button stepButton;
  public static Button setColourButton;
  public static Button colourFixButton;
  public static Button setSizeButton;
  public static Button sizeFixButton;
  public static Button setEButton;
  public static Button eFixButton;
  public static Button setAmpButton;
  public static Button ampFixButton;
  public static Button setPhaseButton;
  public static Button phaseFixButton;
  public static Button deleteButton;
  public static Button deselectNodesButton;
  public static Button deselectLinksButton;
  public static Button deselectAllButton;

  public static Checkbox pausedBox;
  public static Checkbox eastPanelBox;
  public static Checkbox westPanelBox;
  public static Checkbox radioA;
  public static Checkbox radioB;
  public static Checkbox doubleBufferBox;
  public static Checkbox boundariesBox;
  public static Checkbox activeLinksBox;
  public static Checkbox detectCollisionsBox;
  public static Checkbox squareAlgorithmBox;
  public static Checkbox oscillateBox;
  public static Checkbox longBox;
  public static Checkbox shortBox;
  public static Checkbox bleachedBox;
  public static Checkbox hollowBox;
  public static Checkbox roundBox;
  public static Checkbox fearBox;
  public static Checkbox frozenBox;
  public static Checkbox deadlyBox;
  public static Checkbox immuneBox;
  public static Checkbox immortalBox;
  public static Checkbox dragBox;
  public static Checkbox chaseBox;
  public static Checkbox eyeBox;
  public static Checkbox starfieldBox;
  public static Checkbox explosionsBox;
  public static Checkbox collideSelfBox;
  public static Checkbox fullyGrownBox;
  public static Checkbox rapidBirthBox;

  public static Label generationLabel;
  public static Label timeLabel;
  public static Label sizeCaptionLabel;
  public static Label populationLabel;
  public static Label eggsLabel;
  public static Label biasLabel;
  public static Label frictionLabel;
  public static Label speedLabel;
  public static Label sizeLabel;
  public static Label eggSizeLabel;
  public static Label likeLabel;
  public static Label gravityLabel;
  public static Label followLabel;
  public static Label exciteLabel;
  public static Label creaturesLabel;
  public static Label stiffnessLabel;
  public static Label elasticityLabel;
  public static Label viscosityLabel;
  public static Label mutAmpLabel;
  public static Label mutPhaseLabel;
  public static Label mutLenLabel;
  public static Label mutELabel;

  public static TextField colourField;
  public static TextField colourFromField;
  public static TextField sizeFromField;
  public static TextField sizeField;
  public static TextField eFromField;
  public static TextField eField;
  public static TextField ampFromField;
  public static TextField ampField;
  public static TextField phaseFromField;
  public static TextField phaseField;
  public static TextField widthField;
  public static TextField heightField;
  public static TextField stepsField;

  public static Color defaultColour = Color.gray;

  /**
   * Index into brushChoice. It selects both the brush shape in brushAt and the stamp spacing in
   * drawStroke.
   */
  public static int brushMode = 4;

  /**
   * The applet starts at 144 by 110, which is passed to Display.initialise. Commands 23 and 31
   * change these values.
   */
  public static int appWidth, appHeight;

  /**
   * With the shown defaults, basicCreatures is true and legacyCreatures is false, which gives 27.
   * That is the wrigglers entry, which creatureChoice contains in every configuration.
   */
  public static int creatureMode = basicCreatures ? legacyCreatures ? 19 : 27 : 17;
  public static int showMode = 0;
  public static int delayMode = 0;
  /**
   * Mode codes from dispatchTool: 20 selects and 18 kills.
   */
  public static int leftClickMode = 20;
  public static int rightClickMode = 18;

  /**
   * Set in start so that static code, such as command 40, can add or remove the east panel.
   */
  public static Applet applet;

  public final void init() {
  } // init

  /**
   * Builds every panel, slider, checkbox, menu and button and registers this object as their
   * listener. It then lays them out, allocates the command queue, resets Display, syncs the
   * controls with the reset values and starts the runner thread. Steps that read model state, such
   * as refreshPopulation and the update methods, need their sliders and labels created first. Each
   * call builds a fresh set of components and starts a new runner.
   */
  public final void start() {
    applet = this;
    appWidth = 144;
    appHeight = 110;
    // Display is sized to 144 by 110 before the canvas is constructed.
    Display.initialise(appWidth, appHeight);

    boidCanvas = new ShoalsCanvas(this);

    paused = false;

    // Both layouts use quality 7; the only difference is whether exhaust is shown.
    if (compactLayout) {
      showExhaust = false;
      quality = 7;
    } else {
      showExhaust = true;
      quality = 7;
    }

    eastPanel = new Panel();
    controlsPanel = new Panel();
    backdropPanel = new Panel();
    southPanel = new Panel();

    // GridLayout(0, 1) gives one column with one row per added panel, so the order of the add
    // calls near the end of start sets the top-to-bottom order.
    eastPanel.setLayout(new GridLayout(0, 1, 0, 0));
    controlsPanel.setLayout(new GridLayout(0, 1, 0, 0));
    // One row, with one column per added panel.
    southPanel.setLayout(new GridLayout(1, 0, 0, 0));

    Panel populationPanel = new Panel();
    Panel eggsPanel = new Panel();
    Panel doubleBufferPanel = new Panel();
    Panel squarePanel = new Panel();
    Panel starfieldPanel = new Panel();
    Panel explosionsPanel = new Panel();
    Panel biasPanel = new Panel();
    Panel boundariesPanel = new Panel();
    Panel activeLinksPanel = new Panel();
    Panel usePanel = new Panel();
    Panel detectPanel = new Panel();
    Panel showPanel = new Panel();
    Panel leftClickPanel = new Panel();
    Panel rightClickPanel = new Panel();
    Panel colourPanel = new Panel();
    Panel linksPanel = new Panel();
    Panel sizePanel = new Panel();
    Panel ePanel = new Panel();
    Panel ampPanel = new Panel();
    Panel phasePanel = new Panel();
    Panel shortLongPanel = new Panel();
    Panel frictionPanel = new Panel();
    Panel speedPanel = new Panel();
    Panel likePanel = new Panel();
    Panel sizeSliderPanel = new Panel();
    Panel eggSizePanel = new Panel();
    Panel gravityPanel = new Panel();
    Panel followPanel = new Panel();
    Panel exciteSliderPanel = new Panel();
    Panel qualityPanel = new Panel();
    Panel creaturePanel = new Panel();
    Panel spacerA = new Panel();
    Panel spacerB = new Panel();
    Panel generationPanel = new Panel();
    Panel timePanel = new Panel();
    Panel mutAmpPanel = new Panel();
    Panel mutPhasePanel = new Panel();
    Panel mutLenPanel = new Panel();
    Panel mutEPanel = new Panel();
    Panel eastPanelToggle = new Panel();
    Panel westPanelToggle = new Panel();
    Panel restartPanel = new Panel();
    Panel reproPanel = new Panel();
    Panel addPanel = new Panel();
    Panel pausedPanel = new Panel();
    Panel spacerC = new Panel();
    Panel stepPanel = new Panel();
    Panel clearPanel = new Panel();
    Panel shapePanel = new Panel();
    Panel creaturesPanel = new Panel();
    Panel stiffnessPanel = new Panel();
    Panel elasticityPanel = new Panel();
    Panel viscosityPanel = new Panel();
    Panel rapidPanel = new Panel();
    Panel fullyGrownPanel = new Panel();
    Panel collidePanel = new Panel();
    Panel timeSliderPanel = new Panel();
    Panel deletePanel = new Panel();
    Panel dragPanel = new Panel();
    Panel deselectPanel = new Panel();
    Panel immunePanel = new Panel();
    Panel oscPanel = new Panel();
    Panel frozenPanel = new Panel();
    Panel spacerD = new Panel();
    Panel delayPanel = new Panel();
    Panel spacerE = new Panel();
    Panel spacerF = new Panel();
    Panel spacerG = new Panel();
    Panel spacerM = new Panel();
    Panel spacerN = new Panel();
    Panel spacerO = new Panel();

    setBackground(Color.black);
    backdropPanel.setBackground(defaultColour);
    eastPanel.setBackground(Color.lightGray);
    controlsPanel.setBackground(Color.lightGray);
    southPanel.setBackground(Color.lightGray);

    noopChoice = new ChoiceMenu(this);

    creaturesPanel.setBackground(panelColour);
    creaturesPanel.setLayout(new BorderLayout(0, 8));
    Label creaturesLabel0 = new Label("Creatures:", Label.RIGHT);

    creaturesPanel.add("West", creaturesLabel0);
    // The AWT Scrollbar arguments are value, visible amount, minimum and maximum, and the highest
    // reachable value is the maximum minus the visible amount. Here 110 - 10 gives a range of 0 to
    // 100; the N slider below uses 1100 - 100, giving 0 to 1000.
    creaturesSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 10, 0, 110);
    creaturesSlider.addAdjustmentListener(this);

    creaturesPanel.add("Center", creaturesSlider);
    // Placeholder text. refreshControls writes the real value through updateCreaturesLabel before
    // the runner starts.
    creaturesLabel = new Label("XXX", Label.LEFT);
    creaturesPanel.add("East", creaturesLabel);

    populationPanel.setBackground(panelColour);
    populationPanel.setLayout(new BorderLayout(0, 8));
    Label populationLabel0 = new Label("N:", Label.RIGHT);
    populationPanel.add("West", populationLabel0);
    populationSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 1100);
    populationSlider.addAdjustmentListener(this);
    populationPanel.add("Center", populationSlider);

    populationLabel = new Label("XXX", Label.LEFT);
    populationPanel.add("East", populationLabel);

    mutAmpPanel.setLayout(new BorderLayout(0, 8));
    Label mutAmpLabel0 = new Label("Mut. amp:", Label.RIGHT);
    mutAmpPanel.add("West", mutAmpLabel0);
    // Reachable range is 0 to 200 (250 - 50), the same for all four mutation sliders.
    mutAmpSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 50, 0, 250);
    mutAmpSlider.addAdjustmentListener(this);
    mutAmpPanel.add("Center", mutAmpSlider);
    mutAmpLabel = new Label("XXX", Label.LEFT);
    mutAmpPanel.add("East", mutAmpLabel);

    mutPhasePanel.setLayout(new BorderLayout(0, 8));
    Label mutPhaseLabel0 = new Label("Mut. phase:", Label.RIGHT);
    mutPhasePanel.add("West", mutPhaseLabel0);
    mutPhaseSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 50, 0, 250);
    mutPhaseSlider.addAdjustmentListener(this);
    mutPhasePanel.add("Center", mutPhaseSlider);
    mutPhaseLabel = new Label("XXX", Label.LEFT);
    mutPhasePanel.add("East", mutPhaseLabel);

    mutLenPanel.setLayout(new BorderLayout(0, 8));
    Label mutLenLabel0 = new Label("Mut. len:", Label.RIGHT);
    mutLenPanel.add("West", mutLenLabel0);
    mutLenSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 50, 0, 250);
    mutLenSlider.addAdjustmentListener(this);
    mutLenPanel.add("Center", mutLenSlider);
    mutLenLabel = new Label("XXX", Label.LEFT);
    mutLenPanel.add("East", mutLenLabel);

    mutEPanel.setLayout(new BorderLayout(0, 8));
    Label mutELabel0 = new Label("Mut. E:", Label.RIGHT);
    mutEPanel.add("West", mutELabel0);
    mutESlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 50, 0, 250);
    mutESlider.addAdjustmentListener(this);
    mutEPanel.add("Center", mutESlider);
    mutELabel = new Label("XXX", Label.LEFT);
    mutEPanel.add("East", mutELabel);

    stiffnessPanel.setLayout(new BorderLayout(0, 8));
    Label stiffnessLabel0 = new Label("Stiffness:", Label.RIGHT);
    stiffnessPanel.add("West", stiffnessLabel0);
    // Reachable range is 0 to 56 (71 - 15); the value is written straight into Effect.maxPull.
    stiffnessSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 15, 0, 71);
    stiffnessSlider.addAdjustmentListener(this);
    stiffnessPanel.add("Center", stiffnessSlider);
    stiffnessLabel = new Label("XXX", Label.LEFT);
    stiffnessPanel.add("East", stiffnessLabel);

    elasticityPanel.setBackground(panelColour);
    elasticityPanel.setLayout(new BorderLayout(0, 8));
    Label elasticityLabel0 = new Label("Elasticity:", Label.RIGHT);
    elasticityPanel.add("West", elasticityLabel0);
    elasticitySlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 1100);
    elasticitySlider.addAdjustmentListener(this);
    elasticityPanel.add("Center", elasticitySlider);
    elasticityLabel = new Label("XXX", Label.LEFT);
    elasticityPanel.add("East", elasticityLabel);

    viscosityPanel.setBackground(panelColour);
    viscosityPanel.setLayout(new BorderLayout(0, 8));
    Label viscosityLabel0 = new Label("Viscocity:", Label.RIGHT);
    viscosityPanel.add("West", viscosityLabel0);
    // Reachable range is 0 to 2000 (2200 - 200), stored unscaled in Boid.friction.
    viscositySlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 200, 0, 2200);
    viscositySlider.addAdjustmentListener(this);
    viscosityPanel.add("Center", viscositySlider);
    viscosityLabel = new Label("XXX", Label.LEFT);
    viscosityPanel.add("East", viscosityLabel);

    eggsPanel.setBackground(panelColour);
    eggsPanel.setLayout(new BorderLayout(0, 8));
    Label eggsLabel0 = new Label("Eggs:", Label.RIGHT);
    eggsPanel.add("West", eggsLabel0);
    eggsSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 1100);
    eggsSlider.addAdjustmentListener(this);
    eggsPanel.add("Center", eggsSlider);
    eggsLabel = new Label("XXX", Label.LEFT);
    eggsPanel.add("East", eggsLabel);

    // Needs populationSlider, eggsSlider and their labels created above, and a non-null world,
    // because it reads world.count.
    refreshPopulation();

    collidePanel.setBackground(panelColour);
    collideSelfBox = new Checkbox("Collide with self only");
    // itemStateChanged toggles each of these booleans rather than copying the box state, so each
    // box must start matching its field.
    collideSelfBox.setState(collideSelfOnly);
    collideSelfBox.addItemListener(this);
    collidePanel.add(collideSelfBox);

    fullyGrownPanel.setBackground(panelColour);
    fullyGrownBox = new Checkbox("Fully grown offspring");
    fullyGrownBox.setState(fullyGrownOffspring);
    fullyGrownBox.addItemListener(this);
    fullyGrownPanel.add(fullyGrownBox);

    rapidBirthBox = new Checkbox("Rapid birth rate");
    rapidBirthBox.setState(rapidBirthRate);
    rapidBirthBox.addItemListener(this);
    rapidPanel.add(rapidBirthBox);

    doubleBufferPanel.setBackground(panelColour);
    doubleBufferBox = new Checkbox("Double buffering");
    // No initial state is set, so the box starts unchecked. Every change of this box queues
    // command 29, which flips Display.doubleBuffered.
    doubleBufferBox.addItemListener(this);
    doubleBufferPanel.add(doubleBufferBox);

    squareAlgorithmBox = new Checkbox("Use O(n^2) algorithm");
    squareAlgorithmBox.addItemListener(this);
    squarePanel.add(squareAlgorithmBox);

    starfieldPanel.setBackground(panelColour);
    starfieldBox = new Checkbox("Starfield");
    starfieldBox.addItemListener(this);
    starfieldBox.setState(starfield);
    starfieldPanel.add(starfieldBox);

    explosionsBox = new Checkbox("Explosions");
    explosionsBox.addItemListener(this);
    explosionsBox.setState(explosions);
    explosionsPanel.add(explosionsBox);

    biasPanel.setBackground(panelColour);
    biasPanel.setLayout(new BorderLayout(0, 8));
    Label biasLabel0 = new Label("Bias:", Label.RIGHT);
    biasPanel.add("West", biasLabel0);
    // Reachable range is -180 to 180 (270 - 90). adjustmentValueChanged scales the value into the
    // byte Boid.bias.
    biasSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 90, -180, 270);
    biasSlider.addAdjustmentListener(this);
    biasPanel.add("Center", biasSlider);
    biasLabel = new Label("  0", Label.LEFT);
    biasPanel.add("East", biasLabel);

    timeSliderPanel.setLayout(new BorderLayout(0, 8));
    // Vertical slider starting at its top value of 1000, with a range of 0 to 1000. Its value goes
    // to Camera.floorOffset.
    timeSlider = new Scrollbar(Scrollbar.VERTICAL, 1000, 50, 0, 1050);
    timeSlider.addAdjustmentListener(this);
    timeSliderPanel.add("Center", timeSlider);

    boundariesBox = new Checkbox("Boundaries");
    boundariesBox.setState(boundaries);
    boundariesBox.addItemListener(this);
    boundariesPanel.add(boundariesBox);

    activeLinksBox = new Checkbox("Active links");
    activeLinksBox.setState(activeLinks);
    activeLinksBox.addItemListener(this);
    activeLinksPanel.add(activeLinksBox);

    detectPanel.setBackground(panelColour);
    detectCollisionsBox = new Checkbox("Detect collisions");
    // Starts checked to match detectCollisions, which itemStateChanged toggles.
    detectCollisionsBox.setState(true);
    detectCollisionsBox.addItemListener(this);
    detectPanel.add(detectCollisionsBox);

    CheckboxGroup boxes = new CheckboxGroup();
    radioA = new Checkbox("", boxes, true);
    radioA.addItemListener(this);

    radioB = new Checkbox("", boxes, true);
    radioB.addItemListener(this);

    showPanel.setBackground(panelColour);
    Label showLabel = new Label("Show", Label.RIGHT);
    showPanel.add(showLabel);
    showChoice = new ChoiceMenu(this);

    // The values are frame-counter masks used by run: 0 repaints every frame, 1 every second
    // frame, 3 every fourth and 7 every eighth.
    showChoice.addItem("every frame", 0);
    showChoice.addItem("every other frame", 1);
    showChoice.addItem("one frame in four", 3);
    showChoice.addItem("one frame in eight", 7);
    // ChoiceMenu keeps a label-to-value table. indexOfValue turns the stored mode back into the
    // list position to select.
    showChoice.choice.select(showChoice.indexOfValue(showMode));

    showPanel.add(showChoice.choice);

    leftClickPanel.add(new Label("Left-click to", Label.RIGHT));

    leftClickChoice = new ChoiceMenu(this);

    // The values are the mode codes that dispatchTool switches on, not list positions. The
    // right-click menu repeats the same labels and values, which is why itemStateChanged checks
    // the event source.
    leftClickChoice.addItem("infect", 19);
    leftClickChoice.addItem("kill", 18);
    leftClickChoice.addItem("select", 20);
    leftClickChoice.addItem("delete", 1);
    leftClickChoice.addItem("grow", 2);
    leftClickChoice.addItem("shrink", 3);
    leftClickChoice.addItem("link", 4);
    leftClickChoice.addItem("unlink", 5);
    leftClickChoice.addItem("clone", 21);
    leftClickChoice.addItem("follow", 13);
    leftClickChoice.addItem("fear", 17);
    leftClickChoice.addItem("ignore", 14);
    leftClickChoice.addItem("sight", 12);
    leftClickChoice.addItem("blind", 11);
    leftClickChoice.addItem("freeze", 7);
    leftClickChoice.addItem("melt", 8);
    leftClickChoice.addItem("drag", 15);
    leftClickChoice.addItem("don't drag", 16);
    leftClickChoice.addItem("active feet", 22);
    leftClickChoice.addItem("inactive", 23);
    leftClickChoice.addItem("read colour", 10);
    leftClickChoice.addItem("set colour", 9);
    leftClickChoice.addItem("unlink all", 6);

    leftClickChoice.choice.select(leftClickChoice.indexOfValue(leftClickMode));
    leftClickPanel.add(leftClickChoice.choice);

    rightClickPanel.add(new Label("Right-click to", Label.RIGHT));

    rightClickChoice = new ChoiceMenu(this);

    rightClickChoice.addItem("infect", 19);
    rightClickChoice.addItem("kill", 18);
    rightClickChoice.addItem("select", 20);
    rightClickChoice.addItem("delete", 1);
    rightClickChoice.addItem("grow", 2);
    rightClickChoice.addItem("shrink", 3);
    rightClickChoice.addItem("link", 4);
    rightClickChoice.addItem("unlink", 5);
    rightClickChoice.addItem("clone", 21);
    rightClickChoice.addItem("follow", 13);
    rightClickChoice.addItem("fear", 17);
    rightClickChoice.addItem("ignore", 14);
    rightClickChoice.addItem("sight", 12);
    rightClickChoice.addItem("blind", 11);
    rightClickChoice.addItem("freeze", 7);
    rightClickChoice.addItem("melt", 8);
    rightClickChoice.addItem("drag", 15);
    rightClickChoice.addItem("don't drag", 16);
    rightClickChoice.addItem("active feet", 22);
    rightClickChoice.addItem("inactive", 23);
    rightClickChoice.addItem("read colour", 10);
    rightClickChoice.addItem("set colour", 9);
    rightClickChoice.addItem("unlink all", 6);

    rightClickChoice.choice.select(rightClickChoice.indexOfValue(rightClickMode));
    rightClickPanel.add(rightClickChoice.choice);

    colourPanel.add(new Label("Colour:", Label.RIGHT));
    // Read-only field showing the value of the last selected or read item. The > button copies it
    // into the editable field, and Set applies that field.
    colourFromField = new TextField("0", 2);
    colourFromField.setColumns(2);
    colourFromField.setEditable(false);
    colourPanel.add(colourFromField);
    colourFixButton = new Button(">");
    // actionPerformed matches on this command string. Buttons without one, such as Add or Step,
    // report their label instead.
    colourFixButton.setActionCommand("COLOURFIX");
    colourFixButton.addActionListener(this);
    colourPanel.add(colourFixButton);
    colourField = new TextField("511", 2);
    colourField.setColumns(2);
    colourPanel.add(colourField);
    setColourButton = new Button("Set");
    setColourButton.setActionCommand("COLOURSET");
    setColourButton.addActionListener(this);
    colourPanel.add(setColourButton);

    sizePanel.add(new Label("Size:", Label.RIGHT));
    sizeFromField = new TextField("0", 3);
    sizeFromField.setColumns(2);
    sizeFromField.setEditable(false);
    sizePanel.add(sizeFromField);
    sizeFixButton = new Button(">");
    sizeFixButton.setActionCommand("SIZEFIX");
    sizeFixButton.addActionListener(this);
    sizePanel.add(sizeFixButton);
    sizeField = new TextField("100", 3);
    sizeField.setColumns(2);
    sizePanel.add(sizeField);
    setSizeButton = new Button("Set");
    setSizeButton.setActionCommand("SIZESET");
    setSizeButton.addActionListener(this);
    sizePanel.add(setSizeButton);

    ePanel.add(new Label("E:", Label.RIGHT));
    eFromField = new TextField("0", 3);
    eFromField.setColumns(2);
    eFromField.setEditable(false);
    ePanel.add(eFromField);
    eFixButton = new Button(">");
    eFixButton.setActionCommand("EFIX");
    eFixButton.addActionListener(this);
    ePanel.add(eFixButton);
    eField = new TextField("100", 3);
    eField.setColumns(2);
    ePanel.add(eField);
    setEButton = new Button("Set");
    setEButton.setActionCommand("ESET");
    setEButton.addActionListener(this);
    ePanel.add(setEButton);

    ampPanel.add(new Label("Amp:", Label.RIGHT));
    ampFromField = new TextField("0", 3);
    ampFromField.setColumns(2);
    ampFromField.setEditable(false);
    ampPanel.add(ampFromField);
    ampFixButton = new Button(">");
    ampFixButton.setActionCommand("AMPFIX");
    ampFixButton.addActionListener(this);
    ampPanel.add(ampFixButton);
    ampField = new TextField("100", 3);
    ampField.setColumns(2);
    ampPanel.add(ampField);
    setAmpButton = new Button("Set");
    setAmpButton.setActionCommand("AMPSET");
    setAmpButton.addActionListener(this);
    ampPanel.add(setAmpButton);

    phasePanel.add(new Label("Phase:", Label.RIGHT));
    phaseFromField = new TextField("0", 3);
    phaseFromField.setColumns(2);
    phaseFromField.setEditable(false);
    phasePanel.add(phaseFromField);
    phaseFixButton = new Button(">");
    phaseFixButton.setActionCommand("PHASEFIX");
    phaseFixButton.addActionListener(this);
    phasePanel.add(phaseFixButton);
    phaseField = new TextField("100", 3);
    phaseField.setColumns(2);
    phasePanel.add(phaseField);
    setPhaseButton = new Button("Set");
    setPhaseButton.setActionCommand("PHASESET");
    setPhaseButton.addActionListener(this);
    phasePanel.add(setPhaseButton);

    deleteButton = new Button("Delete");
    deleteButton.setActionCommand("DELETE");
    deleteButton.addActionListener(this);
    deletePanel.add(deleteButton);

    immuneBox = new Checkbox("Immune");
    immuneBox.addItemListener(this);
    immunePanel.add(immuneBox);

    immortalBox = new Checkbox("Immortal");
    immortalBox.addItemListener(this);
    immunePanel.add(immortalBox);

    oscillateBox = new Checkbox("Oscillate");
    oscillateBox.addItemListener(this);
    oscPanel.add(oscillateBox);

    chaseBox = new Checkbox("Chase");
    chaseBox.addItemListener(this);
    oscPanel.add(chaseBox);

    fearBox = new Checkbox("Fear");
    fearBox.addItemListener(this);
    oscPanel.add(fearBox);

    dragBox = new Checkbox("Drag");
    dragBox.addItemListener(this);
    dragPanel.add(dragBox);

    roundBox = new Checkbox("Round");
    roundBox.addItemListener(this);
    dragPanel.add(roundBox);

    hollowBox = new Checkbox("Hollow");
    hollowBox.addItemListener(this);
    dragPanel.add(hollowBox);

    deadlyBox = new Checkbox("Deadly");
    deadlyBox.addItemListener(this);
    frozenPanel.add(deadlyBox);

    frozenBox = new Checkbox("Frozen");
    frozenBox.addItemListener(this);
    frozenPanel.add(frozenBox);

    eyeBox = new Checkbox("Eye");
    eyeBox.addItemListener(this);
    frozenPanel.add(eyeBox);

    deselectPanel.add(new Label("Deselect", Label.RIGHT));
    deselectNodesButton = new Button("nodes");
    deselectNodesButton.setActionCommand("DESELECT_NODES");
    deselectNodesButton.addActionListener(this);
    deselectPanel.add(deselectNodesButton);
    deselectLinksButton = new Button("links");
    deselectLinksButton.setActionCommand("DESELECT_LINKS");
    deselectLinksButton.addActionListener(this);
    deselectPanel.add(deselectLinksButton);
    deselectAllButton = new Button("all");
    deselectAllButton.setActionCommand("DESELECT_ALL");
    deselectAllButton.addActionListener(this);
    deselectPanel.add(deselectAllButton);

    linksPanel.add(new Label("Links are", Label.RIGHT));

    linkStyleChoice = new ChoiceMenu(this);
    linkStyleChoice.addItem("solid", 1);
    linkStyleChoice.addItem("dotted", 2);
    linkStyleChoice.addItem("circle", 3);
    linkStyleChoice.addItem("point", 5);
    linkStyleChoice.addItem("invisible", 0);
    // Selects the entry whose value equals Effect.shapeMode; the values are shape codes, not
    // positions.
    linkStyleChoice.choice.select(linkStyleChoice.indexOfValue(Effect.shapeMode));
    linksPanel.add(linkStyleChoice.choice);

    CheckboxGroup shortLongBoxes = new CheckboxGroup();
    shortLongPanel.add(new Label("...and...", Label.RIGHT));
    // The two boxes share a group. Choosing short queues command 33 with 1, and long queues it
    // with 0; the command stores that number in Effect.useTrueEnds.
    shortBox = new Checkbox("short", shortLongBoxes, true);
    shortBox.addItemListener(this);
    longBox = new Checkbox("long", shortLongBoxes, false);
    longBox.addItemListener(this);
    shortLongPanel.add(shortBox);
    shortLongPanel.add(longBox);

    shapePanel.add(new Label("...and...", Label.RIGHT));
    // Every change of this box queues command 32, which flips Effect.forceVisible whatever the box
    // shows.
    bleachedBox = new Checkbox("bleached", false);
    bleachedBox.addItemListener(this);
    shapePanel.add(bleachedBox);

    delayPanel.setBackground(panelColour);
    delayPanel.add(new Label("Delay:", Label.RIGHT));
    delayChoice = new ChoiceMenu(this);
    // The values are milliseconds that the run loop sleeps after each repaint; 0 skips the sleep.
    delayChoice.addItem("0", 0);
    delayChoice.addItem("1", 1);
    delayChoice.addItem("2", 2);
    delayChoice.addItem("5", 5);
    delayChoice.addItem("10", 10);
    delayChoice.addItem("20", 20);
    delayChoice.addItem("50", 50);
    delayChoice.addItem("100", 100);
    delayChoice.addItem("200", 200);
    delayChoice.addItem("512", 512);
    delayChoice.choice.select(delayChoice.indexOfValue(delayMode));
    delayPanel.add(delayChoice.choice);

    spacerM.setBackground(panelColour);
    spacerN.setBackground(panelColour);
    spacerO.setBackground(panelColour);

    frictionPanel.setLayout(new BorderLayout(0, 8));
    Label frictionLabel0 = new Label("Friction:", Label.RIGHT);
    frictionPanel.add("West", frictionLabel0);
    // Reachable range is 0 to 256 (356 - 100). updateFrictionLabel then moves the knob to
    // Boid.drag.
    frictionSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 356);
    frictionSlider.addAdjustmentListener(this);
    frictionPanel.add("Center", frictionSlider);
    frictionLabel = new Label("12", Label.LEFT);
    frictionPanel.add("East", frictionLabel);
    updateFrictionLabel();

    speedPanel.setBackground(panelColour);
    speedPanel.setLayout(new BorderLayout(0, 8));
    Label speedLabel0 = new Label("Speed:", Label.RIGHT);
    speedPanel.add("West", speedLabel0);
    // A slider value v stands for Boid.maxSpeed = v << 5. The reachable range of 0 to 400
    // therefore covers speeds from 0 to 12800 in steps of 32.
    speedSlider = new Scrollbar(Scrollbar.HORIZONTAL, Boid.maxSpeed >> 5, 50, 0,
        50 + 400);
    speedSlider.addAdjustmentListener(this);
    speedPanel.add("Center", speedSlider);
    speedLabel = new Label("" + (Boid.maxSpeed >> 5), Label.LEFT);
    speedPanel.add("East", speedLabel);

    exciteSliderPanel.setLayout(new BorderLayout(0, 8));
    Label exciteSliderPanelLabel0 = new Label("Excite:", Label.RIGHT);
    exciteSliderPanel.add("West", exciteSliderPanelLabel0);
    // A slider value v stands for Camera.baseOffset = v << 6. The reachable range is 0 to 99, so
    // baseOffset goes up to 6336.
    exciteSlider = new Scrollbar(Scrollbar.HORIZONTAL, Camera.baseOffset >> 6,
        10, 0, 109);
    exciteSlider.addAdjustmentListener(this);
    exciteSliderPanel.add("Center", exciteSlider);
    exciteLabel = new Label("" + (Camera.baseOffset >> 6), Label.LEFT);
    exciteSliderPanel.add("East", exciteLabel);

    likePanel.setBackground(panelColour);
    likePanel.setLayout(new BorderLayout(0, 8));
    Label likeLabel0 = new Label("Like:", Label.RIGHT);
    likePanel.add("West", likeLabel0);
    // A slider value v stands for Camera.agentFriction = v << 8. The reachable range is 0 to 500,
    // and a value of 64 means 16384.
    likeSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 100, 0, 600);
    likeSlider.addAdjustmentListener(this);
    likePanel.add("Center", likeSlider);
    likeLabel = new Label("64", Label.LEFT);
    likePanel.add("East", likeLabel);
    updateLikeLabel();

    sizeSliderPanel.setLayout(new BorderLayout(0, 8));
    Label sizeSliderPanelLabel0 = new Label("Size:", Label.RIGHT);
    sizeSliderPanel.add("West", sizeSliderPanelLabel0);
    // Reachable range is 2 to 50 (70 - 20); values are cast to byte when applied.
    sizeSlider = new Scrollbar(Scrollbar.HORIZONTAL, 20, 20, 2, 70);
    sizeSlider.addAdjustmentListener(this);
    sizeSliderPanel.add("Center", sizeSlider);
    sizeLabel = new Label("XX", Label.LEFT);
    sizeSliderPanel.add("East", sizeLabel);

    eggSizePanel.setLayout(new BorderLayout(0, 8));
    Label eggSizePanelLabel0 = new Label("Egg size:", Label.RIGHT);
    eggSizePanel.add("West", eggSizePanelLabel0);
    // Reachable range is 2 to 127 (147 - 20), which keeps the byte cast in adjustmentValueChanged
    // from wrapping.
    eggSizeSlider = new Scrollbar(Scrollbar.HORIZONTAL, 48, 20, 2, 147);
    eggSizeSlider.addAdjustmentListener(this);
    eggSizePanel.add("Center", eggSizeSlider);
    eggSizeLabel = new Label("XXX", Label.LEFT);
    eggSizePanel.add("East", eggSizeLabel);

    refreshSizeControls();

    gravityPanel.setBackground(panelColour);
    gravityPanel.setLayout(new BorderLayout(0, 8));
    Label gravityLabel0 = new Label("Gravity:", Label.RIGHT);
    gravityPanel.add("West", gravityLabel0);
    // The knob starts at 10 while the label shows Camera.agentDrift. refreshControls does not
    // touch this slider.
    gravitySlider = new Scrollbar(Scrollbar.HORIZONTAL, 10, 80, 0, 580);
    gravitySlider.addAdjustmentListener(this);
    gravityPanel.add("Center", gravitySlider);
    gravityLabel = new Label("" + Camera.agentDrift, Label.LEFT);
    gravityPanel.add("East", gravityLabel);

    followPanel.setLayout(new BorderLayout(0, 8));
    Label followLabel0 = new Label("Follow:", Label.RIGHT);
    followPanel.add("West", followLabel0);
    followSlider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 80, 0, 580);
    followSlider.addAdjustmentListener(this);
    followPanel.add("Center", followSlider);
    followLabel = new Label("192", Label.LEFT);
    followPanel.add("East", followLabel);
    updateFollowLabel();

    qualityPanel.setBackground(panelColour);
    qualityPanel.add(new Label("Quality:", Label.RIGHT));
    qualityChoice = new ChoiceMenu(this);
    // The values are quality codes from 1 to 10, listed in display order rather than numeric
    // order.
    qualityChoice.addItem("medium", 3);
    qualityChoice.addItem("< medium", 4);
    qualityChoice.addItem("poor", 1);
    qualityChoice.addItem("< poor", 2);
    qualityChoice.addItem("terrible", 5);
    qualityChoice.addItem("< terrible", 6);
    qualityChoice.addItem("abysmal", 7);
    qualityChoice.addItem("< abysmal", 8);
    qualityChoice.addItem("dots only", 9);
    qualityChoice.addItem("gone", 10);
    qualityChoice.choice.select(qualityChoice.indexOfValue(quality));
    qualityPanel.add(qualityChoice.choice);

    addButton = new Button("Add");
    addButton.addActionListener(this);
    addButton.setFont(font);
    addPanel.setLayout(new BorderLayout(0, 0));
    addPanel.add(addButton);

    reproButton = new Button("Repro");
    reproButton.addActionListener(this);
    reproButton.setFont(font);
    reproPanel.setLayout(new BorderLayout(0, 0));
    reproPanel.add(reproButton);

    // Entries depend on the creature flags. mixture appears only when basicCreatures is false, the
    // long list only when fullCreatures is false, and the last eight entries in every case. With
    // the defaults, only those eight appear.
    creatureChoice = new ChoiceMenu(this);

    if (!basicCreatures) {
      creatureChoice.addItem("mixture", 17);
    }

    if (!fullCreatures) {
      creatureChoice.addItem("sperm", 9);
      creatureChoice.addItem("tadpoles", 4);
      creatureChoice.addItem("worms", 1);
      creatureChoice.addItem("snakes", 0);
      creatureChoice.addItem("footballers", 2);
      if (!basicCreatures) {
        creatureChoice.addItem("amoebas", 3);
        creatureChoice.addItem("bacteria", 5);
      }
      creatureChoice.addItem("spiders", 7);
      creatureChoice.addItem("spiney", 8);
      creatureChoice.addItem("plants", 6);
      creatureChoice.addItem("triped", 10);
      creatureChoice.addItem("square", 13);
      creatureChoice.addItem("dumbell", 15);
      creatureChoice.addItem("kite", 16);
      creatureChoice.addItem("snake 1", 18);
      creatureChoice.addItem("snake 2", 19);
      creatureChoice.addItem("evo sperm", 20);
    }

    creatureChoice.addItem("wrigglers", 27);
    creatureChoice.addItem("squirmers", 28);
    creatureChoice.addItem("pumper", 22);
    creatureChoice.addItem("hexapede", 24);
    creatureChoice.addItem("x-men", 25);
    creatureChoice.addItem("mammals", 23);
    creatureChoice.addItem("propellor", 29);
    creatureChoice.addItem("b-stroke", 26);

    creatureChoice.choice.select(creatureChoice.indexOfValue(creatureMode));
    creaturePanel.add(creatureChoice.choice);

    usePanel.add(new Label("Use", Label.RIGHT));
    brushChoice = new ChoiceMenu(this);
    brushChoice.addItem("a pencil", 0);
    brushChoice.addItem("a brush", 1);
    brushChoice.addItem("a toothbrush", 2);
    brushChoice.addItem("an aerosol", 3);
    brushChoice.addItem("potato printing", 4);
    brushChoice.choice.select(brushChoice.indexOfValue(brushMode));
    usePanel.add(brushChoice.choice);

    generationPanel.add(new Label("Generation:", Label.RIGHT));
    generationLabel = new Label("0       ", Label.LEFT);
    generationPanel.add(generationLabel);

    timePanel.add(new Label("Time/gen:", Label.RIGHT));
    timeLabel = new Label("0  ", Label.LEFT);
    timePanel.add(timeLabel);

    sizeCaptionLabel = new Label("size:", Label.RIGHT);
    stepPanel.setBackground(panelColour);
    stepButton = new Button("Step");
    stepButton.addActionListener(this);
    stepButton.setFont(font);
    stepPanel.add(stepButton);
    // Parsed by command 7; text that is not a number runs a single step.
    stepsField = new TextField("1", 0);
    stepPanel.add(sizeCaptionLabel);
    stepPanel.add(stepsField);

    pausedPanel.setBackground(panelColour);
    pausedBox = new Checkbox("Paused");
    pausedBox.addItemListener(this);
    pausedPanel.add(pausedBox);

    eastPanelToggle.setBackground(panelColour);
    eastPanelBox = new Checkbox("East panel");
    eastPanelBox.addItemListener(this);
    eastPanelBox.setState(eastPanelShown);
    eastPanelToggle.add(eastPanelBox);

    westPanelToggle.setBackground(panelColour);
    westPanelBox = new Checkbox("West panel");
    westPanelBox.addItemListener(this);
    westPanelBox.setState(westPanelShown);
    westPanelToggle.add(westPanelBox);

    restartButton = new Button("Restart");
    restartButton.addActionListener(this);
    restartButton.setFont(font);
    restartButton.setForeground(Color.red);
    restartPanel.setLayout(new BorderLayout(0, 0));
    restartPanel.add(restartButton);

    clearButton = new Button("Clear");
    clearButton.addActionListener(this);
    clearButton.setFont(font);
    clearButton.setForeground(Color.red);
    clearPanel.setLayout(new BorderLayout(0, 0));
    clearPanel.add(clearButton);

    updateSpeedLabel();

    setLayout(new BorderLayout(0, 0));

    add("South", southPanel);
    add("East", eastPanel);

    // Built and packed here but not shown. The West panel box queues command 41 to show it.
    controlFrame = new Frame();
    controlFrame.add("Center", controlsPanel);
    controlFrame.pack();
    controlFrame.setSize(250, 800);
    controlFrame.setTitle("Controls");

    add("Center", boidCanvas);

    eastPanel.add(creaturesPanel);
    // advancedControls also decides whether the O(n^2) box and the Repro button are added. Those
    // components are created and updated even when they are not added.
    if (advancedControls) {
      eastPanel.add(populationPanel);
      eastPanel.add(sizeSliderPanel);
    }
    eastPanel.add(eggsPanel);
    eastPanel.add(eggSizePanel);
    eastPanel.add(speedPanel);
    eastPanel.add(frictionPanel);
    eastPanel.add(gravityPanel);
    eastPanel.add(exciteSliderPanel);
    if (!compactLayout) {
      eastPanel.add(likePanel);
      eastPanel.add(followPanel);
      eastPanel.add(biasPanel);
    }
    eastPanel.add(stiffnessPanel);
    eastPanel.add(elasticityPanel);
    eastPanel.add(viscosityPanel);
    eastPanel.add(linksPanel);
    eastPanel.add(shortLongPanel);
    eastPanel.add(shapePanel);
    eastPanel.add(qualityPanel);
    eastPanel.add(leftClickPanel);
    eastPanel.add(rightClickPanel);
    eastPanel.add(stepPanel);
    eastPanel.add(pausedPanel);

    controlsPanel.add(delayPanel);
    controlsPanel.add(usePanel);
    controlsPanel.add(showPanel);
    controlsPanel.add(colourPanel);
    controlsPanel.add(sizePanel);
    controlsPanel.add(ePanel);
    controlsPanel.add(ampPanel);
    controlsPanel.add(phasePanel);
    controlsPanel.add(deletePanel);
    controlsPanel.add(dragPanel);
    controlsPanel.add(frozenPanel);
    controlsPanel.add(oscPanel);
    controlsPanel.add(immunePanel);
    controlsPanel.add(deselectPanel);
    controlsPanel.add(detectPanel);
    controlsPanel.add(activeLinksPanel);
    controlsPanel.add(doubleBufferPanel);
    if (advancedControls) {
      controlsPanel.add(squarePanel);
    }
    controlsPanel.add(starfieldPanel);
    controlsPanel.add(explosionsPanel);
    controlsPanel.add(fullyGrownPanel);
    controlsPanel.add(rapidPanel);
    controlsPanel.add(collidePanel);
    controlsPanel.add(mutAmpPanel);
    controlsPanel.add(mutPhasePanel);
    controlsPanel.add(mutLenPanel);
    controlsPanel.add(mutEPanel);

    southPanel.add(westPanelToggle);
    southPanel.add(creaturePanel);
    if (advancedControls) {
      southPanel.add(reproPanel);
    }
    southPanel.add(addPanel);
    southPanel.add(clearPanel);
    southPanel.add(restartPanel);
    southPanel.add(eastPanelToggle);

    // Step is enabled only while paused. paused is false here, so Step starts disabled.
    updateStepButton();

    // The queue must exist before the runner starts, because run drains it and queueCommand writes
    // into its slots.
    commands = new Command[COMMAND_LIMIT];

    for (int i = 0; i < COMMAND_LIMIT; i++)
      commands[i] = new Command(0, 0, 0);

    // Resets the simulation, then pulls the reset values into every slider and label before the
    // buffers are built.
    Display.resetAll();
    refreshControls();
    boidCanvas.rebuildBuffers();

    // Started after all components and the queue exist.
    runner = new Thread(this);
    runner.start();

    if (Shoals.standalone != 0) {
      resize(320, 512);
    }

    initBaseUrl();
  } // start

  public static void refreshPopulation() {
    updatePopulationLabel();
    updateEggsLabel();
  }

  public static void updatePopulationLabel() {
    // AWT Scrollbar.setValue fires no AdjustmentEvent, so these refresh methods never queue
    // commands back. A value outside the slider range is clamped on the knob, while the label
    // shows the exact number.
    populationSlider.setValue(world.count);
    populationLabel.setText("" + world.count);
  }

  public static void updateEggsLabel() {
    eggsSlider.setValue(Camera.creatureCount);
    eggsLabel.setText("" + Camera.creatureCount);
  }

  public static void updateCreaturesLabel() {
    creaturesSlider.setValue(WorldTicker.maxWorlds);
    creaturesLabel.setText("" + WorldTicker.maxWorlds);
  }

  public static void refreshSizeControls() {
    updateSizeLabel();
    updateEggSizeLabel();
  }

  public static void updateSizeLabel() {
    sizeSlider.setValue(Camera.agentSize);
    sizeLabel.setText("" + Camera.agentSize);
  }

  public static void updateEggSizeLabel() {
    eggSizeSlider.setValue(Camera.creatureSize);
    eggSizeLabel.setText("" + Camera.creatureSize);
  }

  public static void updateFollowLabel() {
    followSlider.setValue(Camera.creatureAttraction);
    followLabel.setText("" + Camera.creatureAttraction);
  }

  public static void updateLikeLabel() {
    // Inverse of the like listener: an agentFriction of 16384 shows as 64.
    likeSlider.setValue(Camera.agentFriction >> 8);
    likeLabel.setText("" + (Camera.agentFriction >> 8));
  }

  public static void updateSpeedLabel() {
    speedSlider.setValue(Boid.maxSpeed >> 5);
    speedLabel.setText("" + (Boid.maxSpeed >> 5));
  }

  public static void updateStiffnessLabel() {
    stiffnessSlider.setValue(Effect.maxPull);
    stiffnessLabel.setText("" + Effect.maxPull);
  }

  public static void updateElasticityLabel() {
    elasticitySlider.setValue(Effect.pullScale);
    elasticityLabel.setText("" + Effect.pullScale);
  }

  public static void updateViscosityLabel() {
    viscositySlider.setValue(Boid.friction);
    viscosityLabel.setText("" + Boid.friction);
  }

  public static void updateExciteLabel() {
    exciteSlider.setValue(Camera.baseOffset >> 6);
    exciteLabel.setText("" + (Camera.baseOffset >> 6));
  }

  public static void updateFrictionLabel() {
    frictionSlider.setValue(Boid.drag);
    frictionLabel.setText("" + Boid.drag);
  }

  public static void updateMutAmpLabel() {
    mutAmpSlider.setValue(mutAmp);
    mutAmpLabel.setText("" + mutAmp);
  }

  public static void updateMutPhaseLabel() {
    mutPhaseSlider.setValue(mutPhase);
    mutPhaseLabel.setText("" + mutPhase);
  }

  public static void updateMutLenLabel() {
    mutLenSlider.setValue(mutLen);
    mutLenLabel.setText("" + mutLen);
  }

  public static void updateMutELabel() {
    mutESlider.setValue(mutE);
    mutELabel.setText("" + mutE);
  }

  /**
   * Pulls every model value that has an update method into its slider and label; the gravity, bias
   * and time sliders are left as they are. It is called after resets, clears, additions and
   * reproduction, and it asks for a redraw.
   */
  public static void refreshControls() {
    refreshPopulation();
    refreshSizeControls();
    updateFollowLabel();
    updateLikeLabel();
    updateSpeedLabel();
    updateFrictionLabel();
    updateExciteLabel();
    updateCreaturesLabel();
    updateStiffnessLabel();
    updateElasticityLabel();
    updateViscosityLabel();
    updateMutAmpLabel();
    updateMutPhaseLabel();
    updateMutLenLabel();
    updateMutELabel();
    Display.refreshDisplay = true;
  }

  /**
   * Sets ShoalsLoader.baseUrl to the applet code base. If getCodeBase throws, as it does without
   * an applet context, the method falls back to the working directory as a file URL. A second
   * failure is only logged and leaves baseUrl unchanged.
   */
  public final void initBaseUrl() {
    String URLBase;

    try {
      ShoalsLoader.baseUrl = getCodeBase();
    } catch (Exception e) {
      try {
        URLBase = System.getProperty("user.dir");
        ShoalsLoader.baseUrl = new java.io.File(URLBase).toURI().toURL();
      } catch (Exception e2) {
        logError("Error: " + e2.toString());
      }
    }
  }

  /**
   * Frame loop on the runner thread. Each pass ticks the display under the canvas lock and counts
   * down step runs. When double buffering is on, it also drains queued commands and paints the
   * status bar. It then repaints, sleeps for the chosen delay and yields, and it exits after
   * command 9 sets running to 1.
   */
  public final void run() {
    // Reset each time the thread starts, so a loop stopped earlier by command 9 does not end the
    // new one at once.
    running = 0;

    while (running == 0) {
      // The canvas rebuilds its buffers and the grid in update; a frame here waits for it.
      synchronized (boidCanvas) {
        Display.tickBuffered();
      }

      // A step run counts unpaused passes; the pass that brings the count to zero pauses the
      // simulation.
      if (!paused && stepsRemaining > 0) {
        stepsRemaining--;
        if (stepsRemaining == 0)
          pauseSimulation();
      }

      // Queued commands, including the stop request from stop(), are drained only while
      // Display.doubleBuffered is true.
      if (Display.doubleBuffered) {
        synchronized (boidCanvas) {
          // Reads commandCount without the class lock, so a command queued just after this check
          // waits for the next pass.
          if (commandCount != 0)
            Shoals.processCommands();

          // A command may have turned double buffering off; the canvas then runs the frames, and
          // running one here as well would share the simulation with it.
          if (Display.doubleBuffered)
            Display.paintStatusBar(ShoalsCanvas.offscreenGraphics);
        }
      }

      // With double buffering, showMode is one of 0, 1, 3 or 7 and acts as a bit mask on the frame
      // counter. With 3, only frames whose counter is a multiple of 4 repaint. Skipped frames also
      // skip the delay and the yield. While paused, every pass repaints. Without double buffering
      // the counter advances only in the repaint, so every pass repaints.
      if (Display.doubleBuffered && (Display.frameCounter & Shoals.showMode) != 0 && !paused)
        continue;

      boidCanvas.repaint();

      // delayMode is in milliseconds; an interrupt just ends the sleep early.
      if (delayMode > 0)
        try {
          Thread.sleep(delayMode);
        } catch (InterruptedException e) {
        }

      // Lets the AWT thread run listeners and paint between passes.
      Thread.yield();

    } // while running

    Thread.yield();

  } // run

  /**
   * Ends any step run and pauses. updateRunButtons then enables the Paused box and the Restart,
   * Add, Clear and Repro buttons. The Step button's label goes back to Step, so its next click
   * sends command 7 again.
   */
  public static final void pauseSimulation() {
    stepsRemaining = 0;
    paused = true;
    Shoals.updateRunButtons();
    stepButton.setLabel("Step");
  }

  /**
   * Queues the stop command rather than setting running, so the loop ends between frames.
   * removeAll then takes every component off the applet.
   */
  public final void stop() {
    queueCommand(9, 0, 0);
    removeAll();
  }

  /**
   * Runs every queued command in queue order on the runner thread, then empties the queue.
   * Listeners only queue work, so changes to the world happen between frames rather than in the
   * middle of one. The codes are: 1, 2 and 5 apply the current tool; 3 records the cursor; 4
   * releases the tool; 6 clears; 7 steps; 8 toggles pause; 9 stops the loop; 12 adds creatures; 22
   * cancels a step run; 23 and 31 resize; 27 and 28 set the population targets; 29 toggles
   * Display.doubleBuffered; 30 restarts; 32 to 38 edit links and the selection; 39 reproduces; 40
   * and 41 toggle the panels.
   */
  public static final synchronized void processCommands() {
    int commandIdx;

    // Commands run in the order they were queued. Deselect all relies on this, queuing 35 and then
    // 36.
    for (commandIdx = 0; commandIdx < commandCount; commandIdx++) {
      switch (commands[commandIdx].code) {
        case 1:
          applyTool(commands[commandIdx].x, commands[commandIdx].y);
          break;

        case 2:
          toolDragAt(commands[commandIdx].x, commands[commandIdx].y);
          break;

        case 3:
          // Records the cursor without applying a tool, so the next stroke starts from here.
          mouseX = commands[commandIdx].x;
          mouseY = commands[commandIdx].y;
          break;

        case 4:
          releaseTool(commands[commandIdx].x, commands[commandIdx].y);
          break;

        case 5:
          toolPressAt(commands[commandIdx].x, commands[commandIdx].y);
          break;

        case 6:
          // Clears the world, then pulls the changed counts back into the sliders.
          Display.clearAll();
          refreshControls();
          break;

        case 7:
          // Unpauses and starts a step run of the number in the steps field. Without double
          // buffering one extra pass is counted, so 5 becomes 6; text that is not a number gives
          // 1. The Step button is relabelled Cancel, and because it has no action command its next
          // click sends Cancel, which queues 22.
          paused = false;

          try {
            stepsRemaining = Integer.parseInt(stepsField.getText());
            if (!Display.doubleBuffered)
              stepsRemaining++;
          } catch (Exception e) {
            stepsRemaining = 1;
          }

          Shoals.updateRunButtons();
          stepButton.setLabel("Cancel");
          break;

        case 8:
          // Toggles pause; Step is usable only while paused.
          paused = !paused;
          Shoals.updateStepButton();
          break;

        case 9:
          running = 1;
          break;

        case 12:
          // Adds creatures through world.drawStars and refreshes the counts.
          world.drawStars();
          refreshControls();
          break;

        case 22:
          pauseSimulation();
          break;

        case 23:
          try {
            // Text that is not a number falls back to 32.
            appWidth = Integer.parseInt(widthField.getText());
          } catch (Exception e) {
            appWidth = 32;
          }
          try {
            appHeight = Integer.parseInt(heightField.getText());
          } catch (Exception e) {
            appHeight = 32;
          }
          applyResize();
          break;

        case 27:
          // The label shows the target, while the slider stays where the user released it.
          Camera.agentCountTarget = commands[commandIdx].x;
          world.matchAgentTarget();
          populationLabel.setText("" + Camera.agentCountTarget);
          Display.refreshDisplay = true;
          break;

        case 28:
          Camera.creatureCountTarget = commands[commandIdx].x;
          world.matchCreatureTarget();
          eggsLabel.setText("" + Camera.creatureCountTarget);
          Display.refreshDisplay = true;
          break;

        case 29:
          // Flips double buffering and rebuilds the buffer graphics. It also sets lastWidth to -1,
          // which no real width equals, so the canvas's next width comparison sees a change.
          Display.doubleBuffered = !Display.doubleBuffered;
          Display.refreshDisplay = true;
          ShoalsCanvas.createBufferGraphics();
          ShoalsCanvas.lastWidth = -1;
          break;

        case 30:
          Display.clearAll();
          Display.resetAll();
          refreshControls();
          break;

        case 31:
          // Resizes to a square whose side is the command's x value.
          appWidth = commands[commandIdx].x;
          appHeight = appWidth;
          applyResize();
          break;

        case 32:
          Effect.forceVisible = !Effect.forceVisible;
          Display.refreshDisplay = true;
          break;

        case 33:
          Effect.useTrueEnds = commands[commandIdx].x;
          Display.refreshDisplay = true;
          break;

        case 34:
          // Deletes the selected agents, then kills the links marked for removal.
          world.deleteSelectedAgents();
          world.links.killMarked();
          break;

        case 35:
          world.deselectAgents();
          break;

        case 36:
          world.links.deselectLinks();
          break;

        case 37:
          // Agents get a byte, which wraps above 127, so 200 becomes -56. Links receive the full
          // int.
          world.setSelectedScale((byte) commands[commandIdx].x);
          world.links.setMarkedSize(commands[commandIdx].x);
          break;

        case 38:
          world.links.setMarkedStrength(commands[commandIdx].x);
          break;

        case 39:
          if (world.contacts.count > 0) {
            // The count is read once, so the loop runs exactly that many times even if spawnFrom
            // changes world.contacts.count.
            temp = world.contacts.count;

            for (loopIndex = 0; loopIndex < temp; loopIndex++) {
              world.contacts.spawnFrom(world.contacts.entries[loopIndex], world);
            }
          }
          refreshControls();
          break;

        case 40:
          // Toggles relative to the current flag and adds or removes the panel to match.
          eastPanelShown = !eastPanelShown;
          if (eastPanelShown) {
            Shoals.applet.add("East", eastPanel);
          } else {
            Shoals.applet.remove(eastPanel);
          }
          break;

        case 41:
          // Starts false, matching the unchecked West panel box, and each change of that box flips
          // it.
          westPanelShown = !westPanelShown;
          if (westPanelShown) {
            controlFrame.show();
          } else {
            controlFrame.setVisible(false);
          }
          break;

        default:
          break;
      }
    }

    // queueCommand shares this method's class lock, so no command can be added while the loop
    // runs, and zeroing the count discards nothing that was left unprocessed.
    commandCount = 0;

    if (hasPendingCommands)
      queueCommand(1, mouseX, mouseY);
  } // process

  /**
   * Marks the canvas width as unknown so its next update sees a size change, then syncs the
   * controls.
   */
  public static final void applyResize() {
    ShoalsCanvas.lastWidth = -1;
    refreshControls();
  }

  /**
   * Called from the AWT thread by listeners and from the runner thread. The class lock keeps the
   * slot writes and the count together. When 32 commands are already waiting, the new one is
   * dropped without notice.
   */
  public static final synchronized void queueCommand(int code, int x, int y) {
    if (commandCount < COMMAND_LIMIT) {
      commands[commandCount].code = code;
      commands[commandCount].x = x;
      commands[commandCount].y = y;
      commandCount++;
    }
  } // queue

  /**
   * Runs on the AWT thread. The population and egg sliders go through the queue because they add
   * or remove entities. Every other slider writes its static field directly, shifting the value
   * where the field is stored scaled.
   */
  public final void adjustmentValueChanged(AdjustmentEvent e) {

    if (e.getSource() == populationSlider)
      queueCommand(27, e.getValue(), 0);
    if (e.getSource() == eggsSlider)
      queueCommand(28, e.getValue(), 0);
    if (e.getSource() == creaturesSlider) {
      // Writes WorldTicker.maxWorlds directly, over a reachable range of 0 to 100.
      WorldTicker.maxWorlds = e.getValue();
      creaturesLabel.setText("" + WorldTicker.maxWorlds);
    }
    if (e.getSource() == sizeSlider) {
      loopIndex = e.getValue();
      // Rescales every agent and then rebuilds the grid, since agent size feeds it. The range of 2
      // to 50 fits a byte.
      world.setAgentScale((byte) loopIndex);
      sizeLabel.setText("" + loopIndex);
      world.rebuildGrid();
      Display.refreshDisplay = true;
    }
    if (e.getSource() == eggSizeSlider) {
      loopIndex = e.getValue();
      world.setCreatureScale((byte) loopIndex);
      eggSizeLabel.setText("" + loopIndex);
      world.rebuildGrid();
      Display.refreshDisplay = true;
    }
    if (e.getSource() == gravitySlider) {
      loopIndex = e.getValue();
      Camera.agentDrift = loopIndex;
      gravityLabel.setText("" + loopIndex);
    }
    if (e.getSource() == followSlider) {
      loopIndex = e.getValue();
      Camera.creatureAttraction = loopIndex;
      followLabel.setText("" + loopIndex);
    }
    if (e.getSource() == likeSlider) {
      loopIndex = e.getValue();
      Camera.agentFriction = loopIndex << 8;
      likeLabel.setText("" + loopIndex);
    }
    if (e.getSource() == timeSlider) {
      loopIndex = e.getValue();
      // Sets the floor offset, asks for a redraw and sets the display message to show for one
      // frame.
      Camera.floorOffset = loopIndex;
      Display.refreshDisplay = true;
      Display.messageFrames = 1;
    }
    if (e.getSource() == exciteSlider) {
      loopIndex = e.getValue();
      // Inverse of updateExciteLabel: a slider value of 10 gives a baseOffset of 640.
      Camera.baseOffset = loopIndex << 6;
      exciteLabel.setText("" + loopIndex);
    }
    if (e.getSource() == frictionSlider) {
      loopIndex = e.getValue();
      Boid.drag = loopIndex;
      frictionLabel.setText("" + loopIndex);
    }
    if (e.getSource() == speedSlider) {
      loopIndex = e.getValue();
      // A slider value of 10 gives a maxSpeed of 320.
      Boid.maxSpeed = loopIndex << 5;
      speedLabel.setText("" + loopIndex);
    }
    if (e.getSource() == stiffnessSlider) {
      loopIndex = e.getValue();
      Effect.maxPull = loopIndex;
      stiffnessLabel.setText("" + Effect.maxPull);
    }
    if (e.getSource() == elasticitySlider) {
      loopIndex = e.getValue();
      Effect.pullScale = loopIndex;
      elasticityLabel.setText("" + Effect.pullScale);
    }
    if (e.getSource() == viscositySlider) {
      loopIndex = e.getValue();
      Boid.friction = loopIndex;
      viscosityLabel.setText("" + Boid.friction);
    }
    if (e.getSource() == mutAmpSlider) {
      loopIndex = e.getValue();
      mutAmp = loopIndex;
      mutAmpLabel.setText("" + mutAmp);
    }
    if (e.getSource() == mutPhaseSlider) {
      loopIndex = e.getValue();
      mutPhase = loopIndex;
      mutPhaseLabel.setText("" + mutPhase);
    }
    if (e.getSource() == mutLenSlider) {
      loopIndex = e.getValue();
      mutLen = loopIndex;
      mutLenLabel.setText("" + mutLen);
    }
    if (e.getSource() == mutESlider) {
      loopIndex = e.getValue();
      mutE = loopIndex;
      mutELabel.setText("" + mutE);
    }

    if (e.getSource() == biasSlider) {
      loopIndex = e.getValue();
      // Integer scaling from degrees to the range -16 to 16. A value of 90 gives 1440 / 180 = 8,
      // and -45 gives -720 / 180 = -4. The label shows the unscaled slider value.
      Boid.bias = (byte) (loopIndex * 16 / 180);
      biasLabel.setText("" + loopIndex);
    }

  } // adjust

  /**
   * Runs on the AWT thread for every checkbox and menu. The item string is compared with each
   * menu's table, where lookup returns -99 for no match, and with several checkbox labels. Boxes
   * that change selection flags act at once. Pause, short or long ends, bleaching, the panels and
   * double buffering go through the queue.
   */
  public final void itemStateChanged(ItemEvent e) {
    if (e != null)
      lastItem = (String) e.getItem();
    // lookup returns the stored value, so brushMode becomes the value of the chosen brush.
    if (brushChoice.lookup(lastItem) != -99) {
      brushMode = brushChoice.lookup(lastItem);
    }

    if (noopChoice.lookup(lastItem) != -99) {
      queueCommand(14, 0, 0);
    }

    if (showChoice.lookup(lastItem) != -99) {
      // run uses showMode as a bit mask on the frame counter.
      showMode = showChoice.lookup(lastItem);
      Display.refreshDisplay = true;
    }

    if (creatureChoice.lookup(lastItem) != -99) {
      creatureMode = creatureChoice.lookup(lastItem);
    }

    if (leftClickChoice.lookup(lastItem) != -99) {
      // Both click menus hold the same labels, so a match alone cannot tell them apart; the event
      // source decides which mode changes.
      if (e.getSource() == leftClickChoice.choice)
        leftClickMode = leftClickChoice.lookup(lastItem);
    }

    if (rightClickChoice.lookup(lastItem) != -99) {
      if (e.getSource() == rightClickChoice.choice)
        rightClickMode = rightClickChoice.lookup(lastItem);
    }

    if (delayChoice.lookup(lastItem) != -99) {
      delayMode = delayChoice.lookup(lastItem);
    }

    if (linkStyleChoice.lookup(lastItem) != -99) {
      Effect.shapeMode = linkStyleChoice.lookup(lastItem);
      Display.refreshDisplay = true;
    }
    if (qualityChoice.lookup(lastItem) != -99) {
      // Stores the quality code and asks for a redraw.
      quality = qualityChoice.lookup(lastItem);
      Display.refreshDisplay = true;
    }

    if (e.getSource() == pausedBox) {
      queueCommand(8, 0, 0);
    }

    if (e.getSource() == shortBox) {
      queueCommand(33, 1, 0);
    }
    if (e.getSource() == bleachedBox) {
      queueCommand(32, 0, 0);
    }

    if (e.getSource() == longBox) {
      queueCommand(33, 0, 0);
    }

    if (e.getSource() == eastPanelBox) {
      queueCommand(40, 0, 0);
    }

    if (e.getSource() == westPanelBox) {
      queueCommand(41, 0, 0);
    }

    // Matched by label. The command it queues flips Display.doubleBuffered, so the box and the
    // flag must start in agreement.
    if (lastItem.equals("Double buffering")) {
      queueCommand(29, 0, 0);
    }

    if (lastItem.equals("Use O(n^2) algorithm")) {
      // These blocks flip the field on every change of the box with that label instead of reading
      // the box state.
      useSquareAlgorithm = !useSquareAlgorithm;
    }

    if (lastItem.equals("Explosions")) {
      explosions = !explosions;
    }

    if (lastItem.equals("Rapid birth rate")) {
      rapidBirthRate = !rapidBirthRate;
    }

    if (lastItem.equals("Fully grown offspring")) {
      fullyGrownOffspring = !fullyGrownOffspring;
    }

    if (lastItem.equals("Collide with self only")) {
      collideSelfOnly = !collideSelfOnly;
    }

    if (lastItem.equals("Starfield")) {
      starfield = !starfield;
      Display.refreshDisplay = true;
    }

    if (e.getSource() == oscillateBox) {
      // Agents use bit 0x10000 for oscillation and links use 0x40000000. The first argument clears
      // the bit on each selected item, and the second sets it again when the box is checked.
      world.maskSelectionFlags(~0x10000,
          oscillateBox.getState() ? 0x10000 : 0);
      world.links.maskSelectionFlags(~0x40000000,
          (oscillateBox.getState() ? 0x40000000 : 0));
    }

    if (e.getSource() == fearBox) {
      world.maskSelectionFlags(~0x8000000,
          (fearBox.getState() ? 0x8000000 : 0));
    }

    if (e.getSource() == chaseBox) {
      world.maskSelectionFlags(~0x20000000,
          (chaseBox.getState() ? 0x20000000 : 0));
    }

    if (e.getSource() == hollowBox) {
      world.maskSelectionFlags(~0x2000000,
          hollowBox.getState() ? 0x2000000 : 0);
      Display.refreshDisplay = true;
    }

    if (e.getSource() == roundBox) {
      world.maskSelectionFlags(~0x4000000,
          roundBox.getState() ? 0x4000000 : 0);
      Display.refreshDisplay = true;
    }

    if (e.getSource() == dragBox) {
      world.maskSelectionFlags(~0x10000000,
          dragBox.getState() ? 0x10000000 : 0);
      Display.refreshDisplay = true;
    }

    if (e.getSource() == immortalBox) {
      world.maskSelectionFlags(~0x800000,
          immortalBox.getState() ? 0x800000 : 0);
    }

    if (e.getSource() == immuneBox) {
      world.maskSelectionFlags(~0x1000000,
          immuneBox.getState() ? 0x1000000 : 0);
    }

    if (e.getSource() == frozenBox) {
      world.maskSelectionFlags(~0x40000,
          frozenBox.getState() ? 0x40000 : 0);
      Display.refreshDisplay = true;
    }

    if (e.getSource() == deadlyBox) {
      world.maskSelectionFlags(~0x200000,
          deadlyBox.getState() ? 0x200000 : 0);
    }

    if (e.getSource() == eyeBox) {
      // On agents, 0x40000000 is the eye bit, the same value that links use for oscillation.
      world.maskSelectionFlags(~0x40000000, eyeBox.getState() ? 0x40000000
          : 0);
      Display.refreshDisplay = true;
    }

    if (e.getSource() == boundariesBox) {
      // Flips the field rather than reading the box, which starts matching boundaries.
      boundaries = !boundaries;
    }

    if (lastItem.equals("Show exhaust")) {
      showExhaust = !showExhaust;
      Display.refreshDisplay = true;
    }

    if (lastItem.equals("Active links")) {
      activeLinks = !activeLinks;
      Display.refreshDisplay = true;
    }

    if (lastItem.equals("Detect collisions")) {
      detectCollisions = !detectCollisions;
    }

  } // itemstatechanged

  /**
   * Runs on the AWT thread. Commands that add, remove, restart or resize go through the queue,
   * while colour, amplitude and phase are applied to the selection straight away. Integer.parseInt
   * throws on text that is not a number and nothing here catches it, so such input changes
   * nothing.
   */
  public final void actionPerformed(ActionEvent e) {

    String cmd = e.getActionCommand();
    Object source = e.getSource();

    // Buttons without setActionCommand report their label. So these match Restart, Add, Repro,
    // Clear and Step, and also the Step button's Cancel label after command 7.
    if (cmd.equals("Restart")) {
      queueCommand(30, 0, 0);
    } else if (cmd.equals("Add")) {
      queueCommand(12, 0, 0);
    } else if (cmd.equals("Repro")) {
      queueCommand(39, 0, 0);
    } else if (cmd.equals("Clear")) {
      queueCommand(6, 0, 0);
    } else if (cmd.equals("Step")) {
      queueCommand(7, 0, 0);
    } else if (cmd.equals("Resize")) {
      queueCommand(23, 0, 0);
    } else if (cmd.equals("Cancel")) {
      queueCommand(22, 0, 0);
    } else if (cmd.equals("COLOURFIX")) {
      colourField.setText(colourFromField.getText());
    } else if (cmd.equals("COLOURSET")) {
      // Both calls parse the same text, so either both apply or the first throws before anything
      // changes.
      world.setSelectedColor(Integer.parseInt(colourField.getText()));
      world.links.setMarkedColour(Integer.parseInt(colourField.getText()));
    } else if (cmd.equals("SIZEFIX")) {
      sizeField.setText(sizeFromField.getText());
    } else if (cmd.equals("SIZESET")) {
      // Queued as command 37, which casts the value to byte for agents.
      queueCommand(37, Integer.parseInt(sizeField.getText()), 0);
    } else if (cmd.equals("EFIX")) {
      eField.setText(eFromField.getText());
    } else if (cmd.equals("ESET")) {
      queueCommand(38, Integer.parseInt(eField.getText()), 0);
    } else if (cmd.equals("AMPFIX")) {
      ampField.setText(ampFromField.getText());
    } else if (cmd.equals("AMPSET")) {
      // Cast to char, so negative input wraps: -1 becomes 65535.
      world.links.setMarkedAmplitude((char) Integer.parseInt(ampField.getText()));
    } else if (cmd.equals("PHASEFIX")) {
      phaseField.setText(phaseFromField.getText());
    } else if (cmd.equals("PHASESET")) {
      int newPhase = Integer.parseInt(phaseField.getText());
      // Cast to byte, so 200 becomes -56; agents and links get the same value.
      world.links.setMarkedPhase((byte) newPhase);
      world.setSelectedPhase((byte) newPhase);
    } else if (cmd.equals("DELETE")) {
      queueCommand(34, 0, 0);
    } else if (cmd.equals("DESELECT_NODES")) {
      queueCommand(35, 0, 0);
    } else if (cmd.equals("DESELECT_LINKS")) {
      queueCommand(36, 0, 0);
    } else if (cmd.equals("DESELECT_ALL")) {
      queueCommand(35, 0, 0);
      queueCommand(36, 0, 0);
    } else if (cmd.equals("FOLLOW")) {
      // 0x38000000 is 0x20000000 | 0x10000000 | 0x8000000, the follow, drag and fear bits, so
      // these four commands leave at most one of them set on each selected agent.
      world.maskSelectionFlags(~0x38000000, 0x20000000);
    } else if (cmd.equals("FEAR")) {
      world.maskSelectionFlags(~0x38000000, 0x8000000);
    } else if (cmd.equals("DRAG")) {
      world.maskSelectionFlags(~0x38000000, 0x10000000);
    } else if (cmd.equals("IGNORE")) {
      world.maskSelectionFlags(~0x38000000, 0);
    } else if (cmd.equals("OSC")) {
      world.links.maskSelectionFlags(~0x40000000, 0x40000000);
      world.maskSelectionFlags(~0x10000, 0x10000);
    } else if (cmd.equals("DONTOSC")) {
      world.links.maskSelectionFlags(~0x40000000, 0);
      world.maskSelectionFlags(~0x10000, 0);
    } else if (cmd.equals("ROUND")) {
      world.maskSelectionFlags(~0x4000000, 0x4000000);
    } else if (cmd.equals("HOLLOW")) {
      world.maskSelectionFlags(~0x2000000, 0x2000000);
    } else if (cmd.equals("IMMORTAL")) {
      world.maskSelectionFlags(~0x800000, 0x800000);
    } else if (cmd.equals("IMMUNE")) {
      world.maskSelectionFlags(~0x1000000, 0x1000000);
    }
  } // action

  public static void updateStepButton() {
    stepButton.setEnabled(paused);
  }

  public static void updateRunButtons() {
    // updateRunButtons is called only when a step run starts or ends. These controls are disabled
    // for the length of a step run and enabled again when it ends.
    pausedBox.setEnabled(paused);
    restartButton.setEnabled(paused);
    addButton.setEnabled(paused);
    clearButton.setEnabled(paused);
    reproButton.setEnabled(paused);
  }

  /**
   * Stamps the brush along the segment from the new point (x1, y1) back toward the previous cursor
   * position, so a fast drag leaves no gaps. The number of stamps depends on the spacing for
   * brushMode.
   */
  static final private void drawStroke(int x1, int y1, int x2, int y2) {
    float stepX;
    float stepY;
    float mx;
    float my;
    int i;
    float len;

    mx = x1;
    my = y1;

    // brush spacing for the current brush type
    switch (brushMode) {
      case 1:
        loopIndex = 4;
        break;
      case 2:
        loopIndex = 16;
        break;
      case 3:
        loopIndex = 8;
        break;
      case 4:
        loopIndex = 12;
        break;
      default:
        loopIndex = 1;
        break;
    }

    // The distance is divided by 256 and then 2 is added. A zero-length stroke gives 2/256, well
    // under any spacing, so it becomes just over 2 and stamps twice at the same point.
    len = (MathUtil
        .sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2))) + 2) / 256;
    // Short strokes get two extra stamps. Long ones are divided by the spacing. With brushMode 4
    // (spacing 12), 100 becomes about 8.3, giving 8 stamps about 3072 units apart. A distance of
    // 512 gives about 2, which is at most 12, so the result is 4 stamps.
    if (len <= loopIndex) {
      len += 2;
    } else {
      len /= loopIndex;
    }

    // At least two stamps per stroke.
    if (len < 2)
      len = 2;

    // Each step covers 1/len of the segment. The loop truncates len, so stamps start at (x1, y1)
    // and stop short of (x2, y2), which the previous call already stamped.
    stepX = (x2 - x1) / len;
    stepY = (y2 - y1) / len;

    for (i = 0; i < (int) len; i++) {
      brushAt((int) mx, (int) my);
      mx += stepX;
      my += stepY;
    } // for i

  } // stroke

  /**
   * Acts on the agent at the point, if any, according to toolMode. Deleting unlinks the agent
   * first, so no link is left pointing at a removed agent.
   */
  static final private void applyBrush(int x, int y) {

    brushTarget = world.findAgentAtPoint(x, y);

    if (brushTarget != null) {
      switch (toolMode) {
        case 1:
          unlinkAll(brushTarget);
          world.removeEntity(brushTarget);
          break;
        case 18:
          // Agents with bit 0x800000 (immortal) are skipped. The low byte becomes 255 minus a
          // random 0 to 63, giving 192 to 255, bit 0x100000 is set, and the agent is added to
          // world.contacts. For a roll of 10 the byte is 245.
          if ((brushTarget.flags & 0x800000) == 0) {
            brushTarget.flags = brushTarget.flags & ~0xff
                | 255 - random.nextInt(64) + 0x100000;
            world.contacts.add(brushTarget);
          }
          break;
        case 19:
          // Agents with bit 0x1000000 (immune) are skipped. Infection does the same as killing but
          // also sets 0x200000, the bit the Deadly box controls.
          if ((brushTarget.flags & 0x1000000) == 0) {
            brushTarget.flags = brushTarget.flags & ~0xff
                | 255 - random.nextInt(64) + 0x100000 + 0x200000;
            world.contacts.add(brushTarget);
          }
          break;
        default:
          break;
      } // switch

    } // hit

  } // brush

  /**
   * Both mode checks run, so an event that reports both buttons applies both modes. The cursor is
   * recorded afterwards, because the tools' drawStroke calls need the previous position.
   */
  public static void applyTool(int x, int y) {

    // 0x10: left button, 4: right button
    if ((ShoalsCanvas.modifiers & 0x10) != 0)
      dispatchTool(x, y, leftClickMode);
    if ((ShoalsCanvas.modifiers & 4) != 0)
      dispatchTool(x, y, rightClickMode);

    mouseX = x;
    mouseY = y;
  } // apply

  /**
   * Maps a click-menu value to its tool; unknown values do nothing.
   */
  public static void dispatchTool(int x, int y, int mode) {
    switch (mode) {
      case 1:
        deleteAt(x, y);
        break;
      case 2:
        growAt(x, y);
        break;
      case 3:
        shrinkAt(x, y);
        break;
      case 4:
        linkAt(x, y);
        break;
      case 5:
        unlinkAt(x, y);
        break;
      case 6:
        unlinkAllAt(x, y);
        break;
      case 7:
        freezeAt(x, y);
        break;
      case 8:
        meltAt(x, y);
        break;
      case 9:
        setColourAt(x, y);
        break;
      case 10:
        readColourAt(x, y);
        break;
      case 11:
        blindAt(x, y);
        break;
      case 12:
        eyesAt(x, y);
        break;
      case 13:
        followAt(x, y);
        break;
      case 14:
        ignoreAt(x, y);
        break;
      case 15:
        dragAt(x, y);
        break;
      case 16:
        dontDragAt(x, y);
        break;
      case 17:
        fearAt(x, y);
        break;
      case 18:
        killAt(x, y);
        break;
      case 19:
        infectAt(x, y);
        break;
      case 20:
        selectAt(x, y);
        break;
      case 21:
        cloneAt(x, y);
        break;
      case 22:
        activeFeetAt(x, y);
        break;
      case 23:
        inactiveAt(x, y);
        break;
      default:
        break;
    }
  }

  /**
   * Press and drag both apply the current tool; firstPress tells the tools which is which.
   */
  public static void toolDragAt(int x, int y) {
    applyTool(x, y);
  }

  public static void toolPressAt(int x, int y) {
    applyTool(x, y);
  }

  /**
   * finishLink runs first because it needs dragAgent and linkAgent. The press state is then
   * cleared for the next press.
   */
  public static void releaseTool(int x, int y) {
    finishLink(x, y);

    firstPress = true;
    dragAgent = null;
    linkAgent = null;
    dragging = false;
  }

  /**
   * The first call of a press stamps the brush at the point. Later calls stamp along the segment
   * from the previous cursor position.
   */
  public static void deleteAt(int x, int y) {
    toolMode = 1;

    if (firstPress) {
      firstPress = false;
      brushAt(x, y);
    } else {
      drawStroke(x, y, mouseX, mouseY);
    }

  }

  public static void killAt(int x, int y) {
    toolMode = 18;

    if (firstPress) {
      firstPress = false;
      brushAt(x, y);
    } else {
      drawStroke(x, y, mouseX, mouseY);
    }

  }

  public static void infectAt(int x, int y) {
    toolMode = 19;

    if (firstPress) {
      firstPress = false;
      brushAt(x, y);
    } else {
      drawStroke(x, y, mouseX, mouseY);
    }

  }

  /**
   * Acts once per press. The agent is erased and then reinitialised one size larger. The byte cast
   * wraps, so 127 becomes -128.
   */
  public static void growAt(int x, int y) {

    if (firstPress) {
      firstPress = false;

      dragAgent = world.findAgentAtPoint(x, y);

      if (dragAgent != null) {
        dragAgent.erase();
        dragAgent.init((byte) (dragAgent.size + 1),
            (byte) (dragAgent.size + 1));
        Display.refreshDisplay = true;
      }
    }
  }

  public static void selectAt(int x, int y) {
    // Skipped once a drag is under way, so moving the selection does not reselect. An agent under
    // the point takes priority over a link.
    if (!dragging) {
      // neither shift nor ctrl held: start a fresh selection
      if ((ShoalsCanvas.modifiers & 3) == 0) {
        world.deselectAgents();
        world.links.deselectLinks();
        selectedAgent = null;
        selectedLink = null;
      }

      selectedAgent = world.findAgentAtPoint(x, y);

      if (selectedAgent != null) {
        // With bit 2 set, the selected bit is toggled only on the first call of a press, so
        // holding the button while moving does not flip it back and forth.
        if ((ShoalsCanvas.modifiers & 2) != 0) {
          if (firstPress) {
            selectedAgent.flags ^= 0x80000;

            if ((selectedAgent.flags & 0x80000) == 0)
              Display.refreshDisplay = true; // deselected
          }
        } else {
          selectedAgent.flags |= 0x80000;
        }

        // Checkbox.setState fires no ItemEvent, so mirroring the agent's flags into the boxes does
        // not write them back to the selection.
        oscillateBox.setState((selectedAgent.flags & 0x10000) != 0);
        fearBox.setState((selectedAgent.flags & 0x8000000) != 0);
        chaseBox.setState((selectedAgent.flags & 0x20000000) != 0);
        dragBox.setState((selectedAgent.flags & 0x10000000) != 0);
        eyeBox.setState((selectedAgent.flags & 0x40000000) != 0);
        hollowBox.setState((selectedAgent.flags & 0x2000000) != 0);
        roundBox.setState((selectedAgent.flags & 0x4000000) != 0);
        chaseBox.setState((selectedAgent.flags & 0x20000000) != 0);
        immuneBox.setState((selectedAgent.flags & 0x1000000) != 0);
        immortalBox.setState((selectedAgent.flags & 0x800000) != 0);
        frozenBox.setState((selectedAgent.flags & 0x40000) != 0);
        deadlyBox.setState((selectedAgent.flags & 0x200000) != 0);

        // Fills the read-only fields so the > buttons can copy the selected agent's values for
        // editing.
        colourFromField.setText("" + (int) selectedAgent.colour);
        sizeFromField.setText("" + selectedAgent.size);
        phaseFromField.setText("" + selectedAgent.phaseOffset);

      } else {
        // Reached only when no agent is hit. For links, 0x2000000 is the selected bit.
        selectedLink = world.links.pickLink(x, y);

        if (selectedLink != null) {

          if ((ShoalsCanvas.modifiers & 2) != 0) {
            if (firstPress) {
              selectedLink.flags ^= 0x2000000;

              if ((selectedLink.flags & 0x2000000) == 0)
                Display.refreshDisplay = true;
            }
          } else {
            selectedLink.flags |= 0x2000000;
          }
          oscillateBox.setState((selectedLink.flags & 0x40000000) != 0);

          colourFromField.setText("" + selectedLink.colorIndex);
          sizeFromField.setText("" + selectedLink.length);
          eFromField.setText("" + selectedLink.strength);
          phaseFromField.setText("" + selectedLink.phase);
          ampFromField.setText("" + (int) selectedLink.amplitude);

        }
      }
    } // if !dragging

    // On the first call, a grab offset is recorded if the agent under the point is highlighted.
    // Later calls move the selection.
    if (firstPress) {
      firstPress = false;
      dragAgent = world.findAgentAtPoint(x, y);

      if (dragAgent != null && dragAgent.isHighlighted()) {
        // Pressing at 1000 on an agent at 900 stores 100, so a later cursor at 1300 moves the
        // selection by 1300 - 100 - 900 = 300.
        dragX = x - dragAgent.posX;
        dragY = y - dragAgent.posY;
      }
    } else
      dragAgentTo(x, y);
  } // select at

  /**
   * Once per press, spawns a copy of the first selected agent found, with its colour, size, weight
   * and flags. The copy is centred on the point by subtracting half its size, and its selected bit
   * is cleared so it starts unselected.
   */
  public static void cloneAt(int x, int y) {
    if (firstPress) {
      firstPress = false;

      selectedAgent = world.findSelectedAgent();

      if (selectedAgent != null) {
        world.spawnDetailed(x - (selectedAgent.size >> 1),
            y - (selectedAgent.size >> 1), selectedAgent.colour,
            selectedAgent.size, selectedAgent.weight,
            selectedAgent.flags & ~0x80000);
      }
    }
  }

  /**
   * These flag setters run on every call of a press, so sweeping across agents changes each one
   * passed over. Each one sets or clears a single bit on the agent at the point.
   */
  public static void dragAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags |= 0x10000000;
    }
  }

  public static void activeFeetAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags |= 0x10000;
    }
  }

  public static void inactiveAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags &= ~0x10000;
    }
  }

  public static void dontDragAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      // 0xefffffff clears 0x10000000, the drag bit that dragAt sets.
      dragAgent.flags &= 0xefffffff;
    }
  }

  public static void freezeAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags |= 0x40000;
    }
  }

  public static void meltAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags &= ~0x40000;
    }
  }

  public static void eyesAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags |= 0x40000000;
    }
  }

  public static void followAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags |= 0x20000000;
    }
  }

  public static void fearAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      dragAgent.flags |= 0x8000000;
    }
  }

  public static void ignoreAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      // clears both follow and fear
      dragAgent.flags &= 0xd7ffffff;
    }
  }

  public static void blindAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      // 0xbfffffff clears 0x40000000, the eye bit that eyesAt sets.
      dragAgent.flags &= 0xbfffffff;
    }
  }

  public static void readColourAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      // Fills both fields, so Set can apply the read colour straight away.
      colourFromField.setText("" + (int) dragAgent.colour);
      colourField.setText("" + (int) dragAgent.colour);
    }
  }

  public static void setColourAt(int x, int y) {
    dragAgent = world.findAgentAtPoint(x, y);

    if (dragAgent != null) {
      // Parses the field on every call. Text that is not a number throws here and leaves the
      // colour unchanged.
      dragAgent.colour = (char) Integer.parseInt(colourField.getText());
    }
  }

  /**
   * Mirror of growAt, once per press. The byte cast wraps, so -128 becomes 127.
   */
  public static void shrinkAt(int x, int y) {

    if (firstPress) {
      firstPress = false;

      dragAgent = world.findAgentAtPoint(x, y);

      if (dragAgent != null) {
        dragAgent.erase();
        dragAgent.init((byte) (dragAgent.size - 1),
            (byte) (dragAgent.size - 1));
        Display.refreshDisplay = true;
      }
    }
  }

  /**
   * On the first call of a press, if an agent is hit, a temporary Boid is made at the point and
   * linked to the agent. Every later call moves that Boid to the cursor, so the link follows it.
   * On release, finishLink replaces it with a real link if the release lands on an agent.
   */
  public static void linkAt(int x, int y) {

    if (firstPress) {
      firstPress = false;

      // dragAgent is null at the start of every press because releaseTool clears it.
      if (dragAgent == null) {
        dragAgent = world.findAgentAtPoint(x, y);

        if (dragAgent != null) {
          linkAgent = new Boid(x, y, 999);
          world.links.createLink(dragAgent, linkAgent, 60, 160, 511,
              0);
        }
      }
    }

    if (linkAgent != null) {
      linkAgent.posX = x;
      linkAgent.posY = y;
    }

  }

  /**
   * Acts once per press, since dragAgent stays set until release; it removes one link of the hit
   * agent.
   */
  public static void unlinkAt(int x, int y) {
    if (dragAgent == null) {
      dragAgent = world.findAgentAtPoint(x, y);

      if (dragAgent != null) {
        unlinkAgent(dragAgent);
      }
    }

  }

  /**
   * Like unlinkAt, acts once per press, but removes every link of the hit agent.
   */
  public static void unlinkAllAt(int x, int y) {
    if (dragAgent == null) {
      dragAgent = world.findAgentAtPoint(x, y);

      if (dragAgent != null) {
        unlinkAll(dragAgent);
      }
    }

  } // unlinkAll

  /**
   * Runs on release while a link is being drawn. If the release lands on an agent, any links
   * between the two are removed and a new one is created. It uses the agents' current distance
   * where linkAt passed 60.
   */
  public static void finishLink(int x, int y) {

    if (linkAgent != null && dragAgent != null) {

      linkTarget = world.findAgentAtPoint(x, y);

      if (linkTarget != null) {

        linkDistance = world.distance(dragAgent, linkTarget);
        if (linkDistance > 0) // not linked to itself
        {
          world.links.removeLinksBetween(dragAgent, linkTarget);
          world.links.createLink(dragAgent, linkTarget, linkDistance, 160, 511, 0);
        }
      }

      // Removes the temporary Boid's links whether or not a target was found, ending the link
      // drawn to the cursor.
      unlinkAll(linkAgent);

    }
  } // finish

  /**
   * Asks for a redraw because links vanish without any agent moving.
   */
  public static void unlinkAll(Boid a) {
    world.links.removeLinksOf(a);
    Display.refreshDisplay = true;
  }

  public static void unlinkAgent(Boid a) {
    world.links.removeFirstLinkOf(a);
    Display.refreshDisplay = true;
  }

  /**
   * Moves every selected agent by the amount that puts the grabbed agent at the cursor minus the
   * grab offset. Only a highlighted agent can be dragged. Setting dragging stops selectAt from
   * reselecting during the move.
   */
  public static void dragAgentTo(int x, int y) {
    if (dragAgent != null && dragAgent.isHighlighted()) {
      dragging = true;

      loopIndex = x - dragX - dragAgent.posX;
      temp = y - dragY - dragAgent.posY;

      world.moveSelected(loopIndex, temp);
    }
  }

  /**
   * brushMode selects the brush: 0 is a single point, 1 and 4 are discs of different radius, and
   * 2 and 3 are sparse octagons. The population labels are refreshed after every stamp because
   * kills and deletes change the counts.
   */
  public static void brushAt(int x, int y) {
    switch (brushMode) {
      case 0:
        applyBrush(x, y);
        break;
      case 1:
        brushDisc(x, y, 8192, 0);
        break;
      case 2:
        brushOctagon(x, y, 20480, 127);
        break;
      case 3:
        brushOctagon(x, y, 12288, 31);
        break;
      case 4:
        brushDisc(x, y, 16384, 0);
        break;
      default:
        break;
    }

    refreshPopulation();

  }

  /**
   * Stamps a filled octagon. Points on a 0x800 grid inside the square are
   * kept when both |dx + dy| and |dx - dy| are below 1.5 * radius, which cuts the corners. Each
   * point survives the random test with probability 1/(mask + 1): 1/128 for mask 127 and 1/32 for
   * mask 31.
   */
  public static void brushOctagon(int x, int y, int radius, int mask) {
    // With radius 20480 and steps of 2048, each axis has 20 positions, giving 400 points. About
    // 350 lie inside the octagon, so about 3 survive the 1/128 test per stamp. Radius 12288 gives
    // 144 points, about 126 inside, and about 4 at 1/32.
    for (brushDx = -radius; brushDx < radius; brushDx += 0x800) {
      for (brushDy = -radius; brushDy < radius; brushDy += 0x800) {
        if ((random.nextInt() & mask) == 0) {
          if (brushDx + brushDy > radius * -1.5) {
            if (brushDx + brushDy < radius * 1.5) {
              if (brushDx - brushDy > radius * -1.5) {
                if (brushDx - brushDy < radius * 1.5) {
                  applyBrush(x + brushDx, y + brushDy);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Stamps every grid point strictly inside the circle. Both callers pass mask 0, and x & 0 is
   * always 0, so no point is dropped at random. Radius 16384 gives 16 positions per axis and about
   * 200 points inside; radius 8192 gives 64 positions and about 50. Two squares of 16384 add to
   * 536870912, which is below the int limit.
   */
  public static void brushDisc(int x, int y, int radius, int mask) {
    for (brushDx = -radius; brushDx < radius; brushDx += 0x800) {
      for (brushDy = -radius; brushDy < radius; brushDy += 0x800) {
        if ((random.nextInt() & mask) == 0) {
          if (brushDx * brushDx + brushDy * brushDy < radius * radius) {
            applyBrush(x + brushDx, y + brushDy);
          }
        }
      }
    }
  }

  /**
   * Sets standalone before building the frame, so start sees it and resizes the applet. AppFrame
   * receives the applet and a size of 760 by 640.
   */
  public static void main(String args[]) {
    Shoals program = new Shoals();
    Shoals.standalone = 1;
    AppFrame app = new AppFrame("Shoals", program, 760, 640);

    app.show();
  } // main

  public final String getAppletInfo() {
    return "Shoals - self-reproducting simulated physical creatures.";
  }

  /**
   * Errors go to standard output.
   */
  static final public void logError(String msg) {
    System.out.println(msg);
  } // log

} // class
