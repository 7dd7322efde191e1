/**
 * Runs a fixed-point 2D simulation of agents held in entities and creatures held in creatures,
 * loading their starting layout from text, stepping them each frame and pushing overlapping pairs
 * apart. reset picks a parameter preset, loads three copies of a layout and places creatures; step
 * or runPhysicsLoop then sets the order of erase, update, link, steering, paint and collision
 * passes. Overlaps are found either by testing every pair or through a uniform Grid whose cell
 * size rebuildGrid derives from the current sprite sizes, and both paths end in applyPairForce.
 * Agents and creatures share one index space: indexes below count are agents and the rest are
 * creatures. Loop counters and intermediate values live in static fields shared across methods, so
 * a method that calls another one using i, j, index, current or dx gets those values overwritten.
 */
public class Camera extends EntityWorld {

    /**
     * Only addCreature writes it: the array is filled with the old creatures plus one new one, and
     * then creatures is pointed at the same array.
     */
    public CircleSprite[] grownCreatures;
    /**
     * The first creatureCount slots are live. removeCreatureAt swaps the removed creature past the
     * count and removeLastCreature only lowers the count, so slots at or beyond creatureCount can
     * still hold old objects.
     */
    public CircleSprite[] creatures;
    
    /**
     * The grid cell being scanned. collideGridNeighbours and findAgentAtPoint set it before
     * reading its nodes, and findAgentInCell reads nothing but this field, so it has to be set
     * before that call.
     */
    public static AgentList currentCell;

    // scratch indexes
    public static int i, j, index;
    
    /**
     * Positions and velocities carry 8 fractional bits, so one whole unit is 1 << 8 = 256.
     * Shifting left by fixedShift turns whole units into fixed point, and shifting right drops the
     * fraction.
     */
    public static int fixedShift = 8; 
    /**
     * Scratch values for the overlap tests: radiusSum is in whole units, scaledRadius is the same
     * sum in fixed point, and radiusSqLimit is the whole-unit square that a squared distance is
     * compared with.
     */
    public static int radiusSum, scaledRadius, radiusSqLimit;
    
    /**
     * updateBounds sets these to the grouped agents that pushed each bound furthest past the
     * quarter marks. A field stays null when no agent got past the mark on that side during the
     * scan.
     */
    public static Boid minXAgent, maxXAgent, minYAgent, maxYAgent;
    /**
     * Point that agents steer around and that updateBounds tests against the canvas marks.
     * updateFocus sets it to the first creature's position when a creature exists, otherwise to
     * the mouse position.
     */
    public static int focusX, focusY;
    
    /**
     * One random source serves creature placement, the extra argument in drawStars, cloning in
     * addCreature and the headings in pickDirection.
     */
    public static Hortensius32Fast random = new Hortensius32Fast();
    /**
     * impulse is the working push in applyPairForce. baseOffset is added to the minimum push only
     * between agents of different groups, so such pairs separate more strongly than same-group
     * pairs.
     */
    public static int impulse, baseOffset;
    /**
     * maxImpulse caps the overlap-based minimum push at 16777216, which is 1 << 24. worldSize is
     * the fixed-point span that rebuildGrid uses to choose the cell exponent.
     */
    public static int maxImpulse = 16777216, worldSize;
    /**
     * cellX and cellY hold the grid coordinates most recently computed by reassignGridCells,
     * collideGridNeighbours or findAgentAtPoint.
     */
    public static int floorOffset = 1000, cellX, cellY;
    /**
     * Holds the creature that removeCreatureAt is removing while it trades places with the last
     * live creature.
     */
    public static CircleSprite spareCreature;
    
    /**
     * matchAgentTarget and matchCreatureTarget move the counts toward these targets. A links pass
     * runs only when effectLayers is above zero and Shoals.activeLinks is also set.
     */
    public static int agentCountTarget = 600, creatureCountTarget = 1, creatureCount = 0, effectLayers = 1;

    /**
     * Per-step forces used by applyForces. agentFriction goes to each agent's applyPush,
     * creatureAttraction moves creatures toward the mouse, and agentDrift is added to vertical
     * velocity. reset sets all three in both presets.
     */
    public static int agentFriction, creatureAttraction, agentDrift;
    /**
     * Sizes read by rebuildGrid to size grid cells. reset and the two setScale methods write them.
     */
    public static byte creatureSize, agentSize;
    
    /**
     * Scroll offsets that updateBounds writes. They are zeroed each time its basic-creature path
     * runs, and a nonzero value is a quarter of how far the extreme agent lies past a
     * one-sixteenth mark.
     */
    public static int offsetX, offsetY; 
            
    /**
     * Empties the world: entities gets one slot, creatures becomes a zero-length array, and both
     * counts are zero. Boid.initTables runs here before any agent exists. reset calls this right
     * after super.reset and before any layout is parsed.
     */
    public void allocateAgents() {
        capacity = 1;
        count = 0;
        creatureCount = 0;
        Boid.initTables();
        
        entities = new Boid[capacity];
        
        creatures = new CircleSprite[creatureCount];
    }
    
    /**
     * Rebuilds the world from scratch. The steps are: clear the arrays, set a preset of forces,
     * sizes and Boid speed limits, parse the chosen layout three times, then create creatures. The
     * preset values are in place before any layout text reaches ShoalsLoader.
     */
    public void reset() {
        super.reset(null);
        allocateAgents();
        
        // Compact layout zeroes friction, attraction and drift and uses smaller sprites and a
        // lower Boid.maxSpeed. The other preset sets friction to 200 << 8 = 51200 and attraction
        // to 50. That branch does not touch agentCountTarget, so the value set earlier stays.
        if (Shoals.compactLayout) {
            agentCountTarget = 600;
            creatureCountTarget = 1;
            agentFriction = 0;
            creatureAttraction = 0;
            agentDrift = 0;
            baseOffset = 1920;
            creatureSize = 30;
            agentSize = 14;
            Boid.maxSpeed = 1600;
            Boid.drag = 5;
        } else {
            creatureCountTarget = 1;
            agentFriction = 200 << 8;
            creatureAttraction = 50;
            creatureSize = 48;
            agentSize = 30;
            agentDrift = 0;
            baseOffset = 1920;
            Boid.maxSpeed = 16000;
            Boid.drag = 10;
        }
        
        // Parses the layout for creatureMode three times. The first call uses parseAfterReset at
        // the origin, and the next two use parseWithContext at (200, 200) and (400, 400) whole
        // units, shifted into fixed point. The last arguments are 160, 192 and 256.
        if (Shoals.creatureMode != 17) {
            ShoalsLoader.parseAfterReset(getLevelData(Shoals.creatureMode), Shoals.world, 0, 0, 160);
            ShoalsLoader.parseWithContext(getLevelData(Shoals.creatureMode), Shoals.world, 200 << fixedShift, 200 << fixedShift, 192);
            ShoalsLoader.parseWithContext(getLevelData(Shoals.creatureMode), Shoals.world, 400 << fixedShift, 400 << fixedShift, 256);
        } else {
            ShoalsLoader.parseAfterReset(getLevelData(3), Shoals.world, 500 << fixedShift, 0 << fixedShift, 160);
            ShoalsLoader.parseWithContext(getLevelData(9), Shoals.world, 150 << fixedShift, 100 << fixedShift, 192);
            ShoalsLoader.parseWithContext(getLevelData(1), Shoals.world, 600 << fixedShift, 300 << fixedShift, 256);
        }
        
        // With basic creatures there is no CircleSprite at all. Otherwise exactly one is created
        // at a random whole-unit point of the canvas, shifted into fixed point, with a random
        // third argument.
        creatureCount = Shoals.basicCreatures ? 0 : 1;
        creatures = new CircleSprite[creatureCount];
        
        for (i = 0; i < creatureCount; i++) {
            creatures[i] = new CircleSprite(random.nextInt(ShoalsCanvas.width) << fixedShift, 
                    random.nextInt(ShoalsCanvas.height) << fixedShift, random.nextInt());
            // OR-ing in 0x1800000 keeps any flag bits the constructor already set.
            creatures[i].flags |= 0x1800000;
        }
        
        // spawnDetailed runs only in the non-basic path, after the creatures array has been
        // filled.
        if (!Shoals.basicCreatures) {
            spawnDetailed(100, 100, 'O', (byte) 16, (byte) 14, 0x14A00000);
        }
    }
    
    /**
     * Maps a mode number to a fixed layout text that ShoalsLoader parses. Cases 9 and 17 return
     * the same string.
     */
    public String getLevelData(int mode) {
        switch(mode) {
            case 0:
                return "Creature Key_Node:0 Egg Egg_attached Agent X:21337 Y:121899 D:9 C:133 Status:268435456 Write_point Agent X:15564 Y:62210 D:30 C:55 Agent X:22187 Y:96799 D:21 C:58 Agent X:21959 Y:75481 D:30 C:56 Agent X:27660 Y:35877 D:56 Status:1677721600 Agent X:21735 Y:116035 D:14 C:60 Agent X:22588 Y:86543 D:25 C:57 Agent X:22322 Y:108370 D:14 C:59 Agent X:14721 Y:48691 D:30 C:435 Agent X:8828 Y:35305 D:56 Status:1677721600 Agent X:23506 Y:48237 D:30 C:435 Agent X:24802 Y:64249 D:30 C:55 Link One:8 Two:10 ULL:45 E:200 C:0 Link One:1 Two:11 ULL:45 E:200 C:0 Link One:4 Two:8 ULL:74 E:200 C:0 Link One:7 Two:2 ULL:28 E:200 C:508 Link One:6 Two:3 ULL:35 E:200 C:508 Link One:0 Two:4 ULL:290 E:10 C:0 Link One:8 Two:11 ULL:49 E:200 C:0 Link One:10 Two:4 ULL:50 E:200 C:510 Link One:1 Two:10 ULL:47 E:200 C:0 Link One:8 Two:9 ULL:53 E:200 C:510 Link One:3 Two:11 ULL:45 E:200 C:508 Link One:1 Two:8 ULL:64 E:200 C:508 Link One:9 Two:4 ULL:70 E:200 C:0 Link One:2 Two:6 ULL:30 E:200 C:508 Link One:3 Two:1 ULL:52 E:200 C:508 Link One:7 Two:5 ULL:24 E:200 C:508 Link One:0 Two:9 ULL:290 E:10 C:0 Link One:9 Two:10 ULL:76 E:200 C:0 Link One:5 Two:0 ULL:20 E:200 C:508 Link One:11 Two:10 ULL:68 E:200 C:508 ";
            case 1:
                return "Creature Key_Node:0 Data:0 Egg Egg_attached Agent X:15136 Y:81410 D:14 C:407 Agent X:19673 Y:45165 D:30 C:404 Agent X:17537 Y:75486 D:14 C:406 Agent X:16324 Y:32081 D:34 Status:1677721600 Agent X:18194 Y:56410 D:21 C:404 Agent X:15806 Y:86095 D:9 C:7 Status:268435456 Write_point Agent X:19402 Y:64559 D:21 C:405 Link One:3 Two:5 ULL:216 E:10 C:0 Link One:6 Two:2 ULL:32 E:300 C:508 Link One:0 Two:5 ULL:17 E:300 C:508 Link One:1 Two:3 ULL:44 E:300 C:0 Link One:2 Two:0 ULL:20 E:300 C:508 Link One:1 Two:4 ULL:32 E:300 C:508 Link One:3 Two:1 ULL:45 E:160 C:508 Link One:4 Two:6 ULL:34 E:300 C:508 ";
            case 2:
                return "Creature Key_Node:0 Data:0 Egg Egg_attached Agent X:26971 Y:13065 D:21 C:380 Agent X:7424 Y:13201 D:56 Status:1677721600 Agent X:48416 Y:36156 D:14 C:375 Agent X:61723 Y:39314 D:9 C:79 Status:402653184 Write_point Agent X:28301 Y:22135 D:25 C:375 Agent X:41509 Y:34415 D:21 C:375 Agent X:7424 Y:48420 D:56 Status:1677721600 Agent X:24399 Y:36762 D:25 C:375 Agent X:55457 Y:36410 D:14 C:375 Agent X:33568 Y:30560 D:30 C:380 Agent X:18041 Y:42997 D:21 C:380 Agent X:19383 Y:52360 D:30 C:375 Agent X:19158 Y:12998 D:30 C:375 Link One:12 Two:0 ULL:31 E:150 C:508 Link One:7 Two:10 ULL:29 E:150 C:508 Link One:6 Two:3 ULL:270 E:10 C:0 Link One:8 Two:3 ULL:17 E:150 C:508 Link One:9 Two:1 ULL:130 E:200 C:0 Link One:2 Two:8 ULL:20 E:150 C:508 Link One:1 Two:3 ULL:270 E:10 C:0 Link One:1 Two:12 ULL:50 E:150 C:508 Link One:9 Two:5 ULL:27 E:150 C:508 Link One:11 Two:6 ULL:48 E:150 C:508 Link One:12 Two:0 ULL:31 E:150 C:508 Link One:9 Two:7 ULL:33 E:150 C:508 Link One:12 Two:11 ULL:160 E:20 C:0 Link One:0 Two:4 ULL:29 E:150 C:508 Link One:6 Two:9 ULL:130 E:200 C:0 Link One:4 Two:7 ULL:79 E:20 C:0 Link One:10 Two:0 ULL:137 E:20 C:0 Link One:5 Two:2 ULL:27 E:150 C:508 Link One:10 Two:11 ULL:31 E:150 C:508 Link One:1 Two:6 ULL:130 E:200 C:0 Link One:4 Two:9 ULL:34 E:150 C:508 ";
            case 3:
                return "Creature Key_Node:0 Data: 0 1 0 1 0 1 0 1 0 1 0 1 0 1 0 1 999 Fission Agent X:7940 Y:22632 D:47 C:400 Agent X:6372 Y:39392 D:47 C:402 Agent X:13045 Y:8722 D:47 C:404 Read_point Agent X:28221 Y:9584 D:47 C:408 Agent X:19643 Y:48771 D:47 C:410 Write_point Agent X:39769 Y:17585 D:47 C:412 Agent X:42406 Y:31205 D:47 C:414 Agent X:35675 Y:45874 D:47 C:416 Link One:0 Two:1 ULL:60 E:200 C:255 Link One:1 Two:4 ULL:60 E:200 C:255 Link One:4 Two:7 ULL:60 E:200 C:255 Link One:7 Two:6 ULL:60 E:200 C:255 Link One:6 Two:5 ULL:60 E:200 C:255 Link One:5 Two:3 ULL:60 E:200 C:255 Link One:3 Two:2 ULL:60 E:200 C:255 Link One:2 Two:0 ULL:60 E:200 C:255 Link One:1 Two:2 ULL:110 E:200 C:0 Link One:7 Two:1 ULL:110 E:200 C:0 Link One:6 Two:3 ULL:110 E:200 C:0 Link One:5 Two:7 ULL:110 E:200 C:0 Link One:2 Two:5 ULL:110 E:200 C:0 Link One:3 Two:0 ULL:110 E:200 C:0 Link One:0 Two:4 ULL:110 E:200 C:0 Link One:4 Two:6 ULL:110 E:200 C:0 Link One:4 Two:3 ULL:150 E:50 C:0 Link One:5 Two:1 ULL:150 E:50 C:0 Link One:0 Two:6 ULL:150 E:50 C:0 Link One:2 Two:7 ULL:150 E:50 C:0 ";
            case 4:
                return "Creature Key_Node:0 Data:0 Egg Egg_attached Agent X:15681 Y:31100 D:22 C:360 Agent X:8969 Y:33547 D:22 C:360 Agent X:31741 Y:29229 D:8 C:79 Status:402653184 Write_point Agent X:17924 Y:20304 D:36 Status:1677721600 Agent X:5643 Y:22370 D:36 Status:1677721600 Agent X:23123 Y:27307 D:17 C:357 Agent X:14652 Y:38665 D:22 C:359 Agent X:21561 Y:34388 D:20 C:358 Agent X:26849 Y:29142 D:13 C:356 Link One:4 Two:0 ULL:60 E:120 C:0 Link One:1 Two:0 ULL:30 E:120 C:0 Link One:1 Two:6 ULL:30 E:120 C:508 Link One:5 Two:8 ULL:20 E:120 C:508 Link One:7 Two:5 ULL:24 E:120 C:508 Link One:6 Two:7 ULL:30 E:120 C:508 Link One:6 Two:0 ULL:30 E:120 C:508 Link One:0 Two:3 ULL:44 E:120 C:510 Link One:3 Two:4 ULL:50 E:120 C:0 Link One:8 Two:2 ULL:17 E:120 C:508 Link One:3 Two:1 ULL:60 E:120 C:0 Link One:4 Two:1 ULL:44 E:120 C:510 ";
            case 5:
                return "Creature Key_Node:0 Data: 0 1 0 1 0 1 0 1 0 1 0 1 0 1 0 1 999 Fission Agent X:31481 Y:96719 D:29 C:496 Agent X:49097 Y:95381 D:29 C:496 Status:536870912 Agent X:48614 Y:77635 D:29 C:496 Agent X:52401 Y:86227 D:29 C:475 Agent X:30979 Y:79306 D:29 C:496 Write_point Agent X:27477 Y:87920 D:29 C:475 Agent X:39717 Y:75454 D:29 C:475 Agent X:41253 Y:98761 D:29 C:475 Read_point Link One:0 Two:5 ULL:37 E:200 C:255 Link One:5 Two:4 ULL:37 E:200 C:255 Link One:4 Two:6 ULL:37 E:200 C:255 Link One:6 Two:2 ULL:37 E:200 C:255 Link One:2 Two:3 ULL:37 E:200 C:255 Link One:3 Two:1 ULL:37 E:200 C:255 Link One:1 Two:7 ULL:37 E:200 C:255 Link One:7 Two:0 ULL:37 E:200 C:255 Link One:5 Two:6 ULL:68 E:200 C:0 Link One:6 Two:3 ULL:68 E:200 C:0 Link One:0 Two:1 ULL:68 E:200 C:0 Link One:2 Two:4 ULL:68 E:200 C:0 Link One:7 Two:5 ULL:68 E:200 C:0 Link One:4 Two:0 ULL:68 E:200 C:0 Link One:3 Two:7 ULL:68 E:200 C:0 Link One:1 Two:2 ULL:68 E:200 C:0 Link One:7 Two:6 ULL:93 E:50 C:0 Link One:2 Two:0 ULL:93 E:50 C:0 Link One:1 Two:4 ULL:93 E:50 C:0 Link One:5 Two:3 ULL:93 E:50 C:0 ";
            case 6:
                return "Creature Key_Node:0 Agent X:12129 Y:80304 D:24 C:60 Agent X:28544 Y:90684 D:30 C:56 Status:536870912 Write_point Agent X:21779 Y:61614 D:20 C:63 Agent X:8613 Y:99086 D:24 C:60 Agent X:37840 Y:96901 D:26 C:56 Agent X:8590 Y:109338 D:20 C:63 Agent X:21272 Y:81982 D:26 C:56 Agent X:2816 Y:79976 D:20 C:63 Agent X:48109 Y:109474 D:20 C:63 Agent X:27509 Y:112485 D:24 C:60 Agent X:34594 Y:103672 D:26 C:56 Agent X:21649 Y:71036 D:24 C:60 Agent X:48477 Y:71996 D:20 C:63 Agent X:49454 Y:120138 D:20 C:63 Agent X:27509 Y:122645 D:20 C:63 Agent X:38324 Y:82337 D:26 C:56 Agent X:59235 Y:96867 D:20 C:63 Agent X:28652 Y:79445 D:26 C:56 Agent X:27415 Y:102283 D:26 C:56 Agent X:42098 Y:111778 D:24 C:60 Agent X:41787 Y:90751 D:26 C:56 Agent X:48949 Y:96995 D:24 C:60 Agent X:15481 Y:90743 D:26 C:56 Agent X:43456 Y:101196 D:24 C:60 Agent X:38231 Y:72134 D:24 C:60 Link One:0 Two:6 ULL:36 E:160 C:255 Link One:1 Two:14 ULL:120 E:20 C:0 Link One:17 Two:11 ULL:36 E:160 C:255 Link One:1 Two:8 ULL:120 E:20 C:0 Link One:8 Two:23 ULL:36 E:160 C:255 Link One:14 Two:9 ULL:36 E:160 C:255 Link One:1 Two:16 ULL:120 E:20 C:0 Link One:7 Two:0 ULL:36 E:160 C:255 Link One:13 Two:14 ULL:140 E:10 C:0 Link One:8 Two:13 ULL:140 E:10 C:0 Link One:1 Two:12 ULL:120 E:20 C:0 Link One:12 Two:16 ULL:140 E:10 C:0 Link One:2 Two:12 ULL:140 E:10 C:0 Link One:1 Two:6 ULL:44 E:160 C:255 Link One:21 Two:4 ULL:36 E:160 C:255 Link One:3 Two:22 ULL:36 E:160 C:255 Link One:1 Two:22 ULL:44 E:160 C:255 Link One:5 Two:7 ULL:140 E:10 C:0 Link One:2 Two:7 ULL:140 E:10 C:0 Link One:16 Two:8 ULL:140 E:10 C:0 Link One:4 Two:1 ULL:44 E:160 C:255 Link One:9 Two:18 ULL:36 E:160 C:255 Link One:20 Two:1 ULL:44 E:160 C:255 Link One:13 Two:19 ULL:36 E:160 C:255 Link One:14 Two:5 ULL:140 E:10 C:0 Link One:1 Two:13 ULL:120 E:20 C:0 Link One:1 Two:5 ULL:120 E:20 C:0 Link One:5 Two:3 ULL:36 E:160 C:255 Link One:17 Two:1 ULL:44 E:160 C:255 Link One:12 Two:24 ULL:36 E:160 C:255 Link One:6 Two:1 ULL:44 E:160 C:255 Link One:1 Two:7 ULL:120 E:20 C:0 Link One:18 Two:1 ULL:44 E:160 C:255 Link One:15 Two:1 ULL:44 E:160 C:255 Link One:1 Two:6 ULL:44 E:160 C:255 Link One:23 Two:20 ULL:36 E:160 C:255 Link One:16 Two:21 ULL:36 E:160 C:255 Link One:2 Two:11 ULL:36 E:160 C:255 Link One:10 Two:1 ULL:44 E:160 C:255 Link One:15 Two:24 ULL:36 E:160 C:255 Link One:19 Two:10 ULL:36 E:160 C:255 Link One:1 Two:2 ULL:120 E:20 C:0 ";
            case 7:
                return "Creature Key_Node:0 Data:0 Agent X:26365 Y:52234 D:29 C:48 Write_point Agent X:2816 Y:30793 D:21 C:467 Agent X:31296 Y:33603 D:31 C:56 Agent X:31997 Y:57789 D:31 C:56 Agent X:39178 Y:21132 D:23 C:472 Agent X:32156 Y:66831 D:28 C:480 Agent X:10302 Y:49531 D:24 C:472 Agent X:13680 Y:41387 D:28 C:480 Agent X:39092 Y:11894 D:20 C:467 Agent X:35468 Y:40574 D:27 C:48 Agent X:28758 Y:4700 D:21 C:467 Agent X:54193 Y:27590 D:21 C:467 Agent X:21975 Y:36675 D:29 C:56 Agent X:24377 Y:29389 D:24 C:255 Status:1677721600 Agent X:2816 Y:51460 D:20 C:467 Agent X:40770 Y:56095 D:29 C:56 Agent X:51846 Y:34917 D:24 C:472 Agent X:23529 Y:66296 D:24 C:472 Agent X:29296 Y:14275 D:24 C:472 Agent X:31009 Y:23807 D:29 C:480 Agent X:42022 Y:46905 D:31 C:56 Agent X:15760 Y:66575 D:19 C:467 Agent X:51401 Y:42491 D:27 C:480 Agent X:47002 Y:61555 D:18 C:7 Status:134217728 Agent X:18381 Y:52077 D:27 C:480 Agent X:40028 Y:31986 D:27 C:480 Agent X:16823 Y:29824 D:24 C:255 Status:1677721600 Agent X:21703 Y:44445 D:31 C:56 Agent X:7294 Y:36933 D:24 C:472 Link One:9 Two:25 ULL:30 E:160 C:255 Link One:0 Two:3 ULL:30 E:160 C:0 Link One:22 Two:20 ULL:30 E:160 C:0 Link One:27 Two:1 ULL:130 E:30 C:0 Link One:15 Two:3 ULL:30 E:160 C:0 Link One:22 Two:20 ULL:55 E:160 C:255 Link One:15 Two:23 ULL:30 E:160 C:0 Link One:15 Two:3 ULL:30 E:160 C:255 Link One:11 Two:20 ULL:130 E:30 C:0 Link One:23 Two:13 ULL:195 E:20 C:0 Link One:14 Two:6 ULL:30 E:160 C:255 Link One:9 Two:2 ULL:30 E:160 C:0 Link One:20 Two:22 ULL:30 E:160 C:0 Link One:18 Two:19 ULL:30 E:160 C:255 Link One:19 Two:2 ULL:30 E:160 C:0 Link One:18 Two:10 ULL:30 E:160 C:0 Link One:3 Two:27 ULL:61 E:200 C:0 Link One:1 Two:28 ULL:30 E:160 C:255 Link One:11 Two:23 ULL:110 E:20 C:0 Link One:13 Two:12 ULL:30 E:160 C:0 Link One:26 Two:12 ULL:30 E:160 C:0 Link One:26 Two:12 ULL:30 E:160 C:0 Link One:27 Two:12 ULL:30 E:160 C:0 Link One:7 Two:28 ULL:30 E:160 C:0 Link One:13 Two:12 ULL:30 E:160 C:255 Link One:2 Two:20 ULL:61 E:200 C:0 Link One:11 Two:16 ULL:30 E:160 C:255 Link One:24 Two:0 ULL:30 E:160 C:255 Link One:5 Two:17 ULL:30 E:160 C:0 Link One:21 Two:14 ULL:90 E:20 C:0 Link One:26 Two:12 ULL:30 E:160 C:0 Link One:2 Two:10 ULL:130 E:30 C:0 Link One:2 Two:9 ULL:30 E:160 C:0 Link One:26 Two:23 ULL:205 E:20 C:0 Link One:28 Two:7 ULL:30 E:160 C:255 Link One:11 Two:23 ULL:110 E:20 C:0 Link One:4 Two:8 ULL:30 E:160 C:0 Link One:7 Two:27 ULL:30 E:160 C:0 Link One:15 Two:3 ULL:30 E:160 C:0 Link One:9 Two:2 ULL:30 E:160 C:0 Link One:17 Two:21 ULL:30 E:160 C:0 Link One:16 Two:11 ULL:30 E:160 C:0 Link One:14 Two:6 ULL:30 E:160 C:0 Link One:14 Two:1 ULL:90 E:20 C:0 Link One:0 Two:14 ULL:130 E:30 C:0 Link One:12 Two:2 ULL:30 E:160 C:255 Link One:12 Two:27 ULL:30 E:160 C:255 Link One:10 Two:18 ULL:30 E:160 C:255 Link One:0 Two:3 ULL:30 E:160 C:255 Link One:3 Two:21 ULL:130 E:30 C:0 Link One:3 Two:0 ULL:30 E:160 C:0 Link One:4 Two:8 ULL:30 E:160 C:255 Link One:24 Two:6 ULL:30 E:160 C:0 Link One:2 Two:9 ULL:30 E:160 C:0 Link One:9 Two:8 ULL:130 E:30 C:0 Link One:1 Two:10 ULL:180 E:20 C:0 Link One:20 Two:9 ULL:30 E:160 C:0 Link One:9 Two:2 ULL:30 E:160 C:255 Link One:20 Two:15 ULL:30 E:160 C:255 Link One:13 Two:26 ULL:30 E:160 C:0 Link One:20 Two:3 ULL:61 E:200 C:0 Link One:27 Two:7 ULL:30 E:160 C:255 Link One:5 Two:3 ULL:30 E:160 C:255 Link One:16 Two:22 ULL:30 E:160 C:0 Link One:16 Two:22 ULL:30 E:160 C:0 Link One:5 Two:17 ULL:30 E:160 C:255 Link One:21 Two:14 ULL:90 E:20 C:0 Link One:10 Two:8 ULL:90 E:20 C:0 Link One:27 Two:2 ULL:61 E:200 C:0 Link One:0 Two:24 ULL:30 E:160 C:0 Link One:25 Two:4 ULL:30 E:160 C:255 Link One:28 Two:1 ULL:30 E:160 C:0 Link One:23 Two:21 ULL:110 E:20 C:0 Link One:20 Two:9 ULL:30 E:160 C:255 Link One:2 Two:9 ULL:30 E:160 C:0 Link One:15 Two:3 ULL:30 E:160 C:0 Link One:18 Two:10 ULL:30 E:160 C:0 Link One:9 Two:2 ULL:30 E:160 C:0 Link One:12 Two:26 ULL:30 E:160 C:255 Link One:24 Two:6 ULL:30 E:160 C:0 Link One:6 Two:24 ULL:30 E:160 C:255 Link One:2 Two:19 ULL:30 E:160 C:255 Link One:21 Two:17 ULL:30 E:160 C:255 Link One:20 Two:27 ULL:84 E:50 C:0 Link One:8 Two:11 ULL:90 E:20 C:0 Link One:23 Two:15 ULL:30 E:160 C:255 Link One:14 Two:1 ULL:90 E:20 C:0 Link One:22 Two:16 ULL:30 E:160 C:0 Link One:27 Two:0 ULL:30 E:160 C:255 Link One:26 Two:12 ULL:30 E:160 C:0 Link One:22 Two:16 ULL:30 E:160 C:255 Link One:2 Two:3 ULL:84 E:50 C:0 Link One:23 Two:21 ULL:110 E:20 C:0 Link One:1 Two:10 ULL:180 E:20 C:0 Link One:3 Two:15 ULL:30 E:160 C:0 ";
            case 8:
                return "Creature Key_Node:0 Egg Agent X:4956 Y:35879 D:12 C:63 Agent X:11129 Y:23988 D:18 C:56 Status:536870912 Write_point Agent X:19330 Y:26713 D:16 C:56 Agent X:21356 Y:35393 D:12 C:127 Agent X:6916 Y:11664 D:12 C:63 Agent X:22655 Y:18427 D:12 C:63 Agent X:19040 Y:22025 D:16 C:56 Agent X:24269 Y:28301 D:12 C:127 Agent X:11164 Y:35492 D:12 C:127 Agent X:12148 Y:30572 D:16 C:56 Agent X:16219 Y:32083 D:16 C:56 Agent X:6841 Y:18139 D:16 C:56 Agent X:3485 Y:23838 D:16 C:56 Agent X:6872 Y:30528 D:16 C:56 Agent X:11465 Y:16356 D:16 C:56 Agent X:3596 Y:14284 D:12 C:127 Agent X:1792 Y:19612 D:12 C:127 Link One:13 Two:1 ULL:27 E:160 C:255 Link One:9 Two:1 ULL:27 E:160 C:255 Link One:11 Two:1 ULL:27 E:160 C:255 Link One:1 Two:12 ULL:27 E:160 C:255 Link One:12 Two:1 ULL:27 E:160 C:255 Link One:2 Two:1 ULL:27 E:160 C:255 Link One:1 Two:12 ULL:27 E:160 C:255 Link One:1 Two:14 ULL:27 E:160 C:255 Link One:10 Two:1 ULL:27 E:160 C:255 Link One:6 Two:1 ULL:27 E:160 C:255 Link One:2 Two:1 ULL:27 E:160 C:255 Link One:0 Two:13 ULL:20 E:160 C:255 Link One:2 Two:7 ULL:20 E:160 C:255 Link One:12 Two:16 ULL:20 E:160 C:255 Link One:6 Two:5 ULL:20 E:160 C:255 Link One:14 Two:4 ULL:20 E:160 C:255 Link One:9 Two:8 ULL:20 E:160 C:255 Link One:11 Two:15 ULL:20 E:160 C:255 Link One:10 Two:3 ULL:20 E:160 C:255 Link One:5 Two:1 ULL:60 E:5 C:0 Link One:15 Two:1 ULL:60 E:5 C:0 Link One:8 Two:1 ULL:60 E:5 C:0 Link One:3 Two:1 ULL:60 E:5 C:0 Link One:7 Two:1 ULL:60 E:5 C:0 Link One:16 Two:1 ULL:60 E:5 C:0 Link One:0 Two:1 ULL:60 E:5 C:0 Link One:4 Two:1 ULL:60 E:5 C:0 ";
            case 9: case 17:
                return "Creature Key_Node:0 Data:0 Egg Egg_attached Agent X:9137 Y:11566 D:6 C:55 Agent X:13141 Y:11672 D:10 C:53 Agent X:6866 Y:10411 D:4 C:79 Write_point Status:402653184 Agent X:21868 Y:20181 D:21 Status:1677721600 Agent X:20336 Y:12261 D:21 Status:1677721600 Agent X:12257 Y:14974 D:8 C:55 Agent X:16123 Y:16369 D:16 C:51 Link One:3 Two:4 ULL:25 E:200 C:0 Link One:0 Two:2 ULL:8 E:120 C:508 Link One:6 Two:1 ULL:15 E:120 C:508 Link One:5 Two:0 ULL:10 E:120 C:508 Link One:1 Two:5 ULL:12 E:120 C:508 Link One:3 Two:6 ULL:24 E:160 C:511 Link One:4 Two:6 ULL:21 E:160 C:510 E:160 C:510 ";
            case 10:
                return "Creature Key_Node:0 Data:0  Agent X:145830 Y:137198 D:27 C:489 Status:402718720 Phase:86 Agent X:155603 Y:138455 D:27 C:414 Status:268435456 Phase:4 Agent X:158681 Y:155466 D:27 C:489 Status:269484267 Phase:3 Agent X:160938 Y:143534 D:27 C:414 Status:268435456 Phase:-2 Agent X:168558 Y:138774 D:27 C:489 Status:805371904 Phase:91 Agent X:154393 Y:145686 D:27 C:414 Status:268435456 Phase:2 Link One:1 Two:4 ULL:42 E:160 C:431 Status:1073741824 Phase:125 Amp:2 Link One:0 Two:3 ULL:60 E:20 C:377 Amp:5 Link One:1 Two:2 ULL:60 E:20 C:377 Status:1073741824 Phase:2 Amp:2 Link One:5 Two:4 ULL:60 E:20 C:377 Status:1073741824 Amp:5 Link One:2 Two:0 ULL:83 E:20 C:111 Phase:2 Link One:1 Two:5 ULL:30 E:160 C:159 Status:1073741824 Phase:-1 Link One:4 Two:0 ULL:83 E:20 C:111 Phase:2 Link One:4 Two:2 ULL:83 E:20 C:111 Status:1073741824 Phase:2 Amp:5 Link One:2 Two:5 ULL:42 E:160 C:431 Amp:5 Link One:0 Two:1 ULL:42 E:160 C:431 Status:1073741824 Phase:1 Amp:12 Link One:4 Two:3 ULL:42 E:160 C:431 Status:1073741824 Amp:5 Link One:3 Two:1 ULL:30 E:160 C:159 Status:1073741824 Phase:5 Amp:5 Link One:5 Two:0 ULL:42 E:160 C:431 Status:1073741824 Phase:127 Amp:12 Link One:3 Two:2 ULL:42 E:160 C:431 Phase:-128 Amp:3 Link One:5 Two:3 ULL:30 E:160 C:159 Status:1073741824 Phase:4 Amp:5 ";
            case 11:
                return "Creature Key_Node:0 Data:0  Agent X:100901 Y:80776 D:20 C:489 Status:268435456 Phase:85 Agent X:102576 Y:86263 D:20 C:489 Status:268500992 Phase:87 Agent X:106892 Y:82321 D:20 C:489 Status:268500992 Phase:84 Link One:0 Two:2 ULL:24 E:120 C:111 Amp:5 Link One:1 Two:2 ULL:24 E:120 C:111 Phase:2 Link One:1 Two:0 ULL:24 E:120 C:111 Status:1073741824 Phase:2 Amp:5 ";
            case 12:
                return "Creature Key_Node:0 Data:0  Agent X:123890 Y:122301 D:20 C:489 Status:268435456 Phase:85 Agent X:126163 Y:116952 D:20 C:489 Status:536936448 Phase:87 Agent X:118132 Y:119829 D:20 C:489 Status:134283264 Phase:84 Link One:0 Two:2 ULL:24 E:120 C:111 Amp:5 Link One:1 Two:2 ULL:24 E:120 C:111 Phase:2 Link One:1 Two:0 ULL:24 E:120 C:111 Status:1073741824 Phase:2 Amp:5 ";
            case 13:
                return "Creature Key_Node:0 Data:0  Agent X:83449 Y:54445 D:20 C:489 Status:402718720 Phase:85 Agent X:84725 Y:48075 D:20 C:489 Status:402653184 Phase:87 Agent X:69907 Y:41940 D:20 C:489 Status:805306368 Phase:85 Agent X:77038 Y:41510 D:20 C:489 Status:805306368 Phase:85 Link One:1 Two:0 ULL:30 E:20 C:111 Status:1073741824 Link One:3 Two:0 ULL:41 E:160 C:0 Status:1073741824 Phase:-128 Amp:22 Link One:1 Two:2 ULL:41 E:20 C:0 Status:1073741824 Amp:22 Link One:2 Two:3 ULL:30 E:160 C:111 Link One:1 Two:3 ULL:30 E:160 C:111 Status:1073741824 Link One:2 Two:0 ULL:30 E:20 C:111 Status:1073741824 Phase:1 Amp:5 ";
            case 14:
                return "Creature Key_Node:0 Data:0  Agent X:108172 Y:126154 D:30 C:489 Status:402653184 Phase:86 Agent X:120015 Y:127920 D:30 C:489 Status:268435456 Phase:85 Agent X:127971 Y:133820 D:30 C:489 Status:536936448 Phase:88 Link One:2 Two:1 ULL:40 E:160 C:111 Status:1073741824 Amp:5 Link One:0 Two:1 ULL:40 E:160 C:111 Phase:5 Amp:5 ";
            case 15:
                return "Creature Key_Node:0 Data:0  Agent X:56446 Y:67084 D:32 C:489 Status:402653184 Phase:87 Agent X:71622 Y:81787 D:32 C:489 Status:536936448 Phase:85 Link One:0 Two:1 ULL:48 E:160 C:111 Status:1073741824 Phase:4 Amp:22 ";
            case 16:
                return "Creature Key_Node:0 Data:0  Agent X:87003 Y:52139 D:20 C:489 Status:402718720 Phase:85 Agent X:97931 Y:48978 D:20 C:489 Status:268435456 Phase:87 Agent X:88930 Y:65657 D:20 C:489 Status:268435456 Phase:85 Agent X:99368 Y:59201 D:20 C:489 Status:805306368 Phase:85 Link One:1 Two:0 ULL:32 E:20 C:111 Status:1073741824 Link One:3 Two:0 ULL:45 E:160 C:0 Status:1073741824 Phase:-128 Amp:22 Link One:2 Two:0 ULL:32 E:20 C:111 Status:1073741824 Phase:1 Amp:5 Link One:2 Two:3 ULL:32 E:160 C:111 Link One:1 Two:3 ULL:32 E:160 C:111 Status:1073741824 ";
            case 18:
                return "Creature Key_Node:0 Agent X:141394 Y:139122 D:25 C:486 Status:268435456 Phase:87 Agent X:144157 Y:132730 D:28 C:487 Status:268500992 Phase:86 Agent X:132882 Y:136983 D:22 C:485 Status:268435456 Phase:88 Agent X:143528 Y:123054 D:32 Status:1409351680 Phase:85 Agent X:129919 Y:131009 D:18 C:484 Status:268435456 Phase:85 Agent X:127067 Y:124320 D:14 C:483 Status:402653184 Phase:84 Link One:3 Two:1 ULL:36 E:160 C:111 Phase:4 Amp:4 Link One:5 Two:4 ULL:24 E:160 C:111 Status:1073741824 Phase:3 Amp:5 Link One:2 Two:0 ULL:32 E:80 C:111 Phase:3 Amp:5 Link One:0 Two:1 ULL:36 E:160 C:111 Phase:1 Amp:4 Link One:4 Two:2 ULL:28 E:80 C:111 Status:1073741824 Phase:1 Amp:3 Link One:5 Two:3 ULL:270 E:40 C:0 Status:1073741824 Amp:80 ";
            case 19:
                return "Creature Key_Node:0 Agent X:114986 Y:116339 D:16 C:490 Status:268435456 Phase:88 Agent X:107503 Y:114174 D:11 C:489 Status:402653184 Phase:85 Agent X:138802 Y:124594 D:26 Status:1946157056 Phase:84 Agent X:122855 Y:118954 D:21 C:491 Status:268435456 Phase:86 Agent X:132043 Y:121434 D:24 C:492 Status:268500992 Phase:86 Link One:2 Two:4 ULL:39 E:160 C:79 Phase:4 Amp:3 Link One:1 Two:0 ULL:22 E:80 C:111 Phase:1 Amp:4 Link One:4 Two:0 ULL:100 E:30 C:0 Status:1073741824 Phase:1 Amp:60 Link One:3 Two:4 ULL:39 E:160 C:111 Status:1073741824 Phase:1 Amp:3 Link One:2 Two:3 ULL:100 E:30 C:0 Phase:1 Amp:5 Link One:0 Two:3 ULL:25 E:80 C:111 Phase:3 Amp:5 Link One:3 Two:1 ULL:100 E:30 C:0 Status:1073741824 Amp:60 ";
            case 20:
                return "Creature Key_Node:0 Egg Agent X:132896 Y:133823 D:21 Status:1946157056 Agent X:102911 Y:120932 D:4 C:79 Status:402718720 Agent X:122853 Y:127999 D:16 C:51 Status:268435456 Agent X:134166 Y:127892 D:21 Status:1946157056 Phase:1 Agent X:111416 Y:124588 D:8 C:55 Status:268500992 Agent X:106296 Y:122968 D:6 C:55 Status:402718720 Agent X:116426 Y:125972 D:10 C:53 Status:268435456 Link One:4 Two:5 ULL:10 E:120 C:508 Phase:2 Link One:3 Two:2 ULL:21 E:160 C:511 Status:1073741824 Phase:-2 Amp:16 Link One:0 Two:3 ULL:25 E:200 C:0 Phase:-1 Link One:6 Two:4 ULL:12 E:120 C:508 Amp:5 Link One:2 Two:6 ULL:15 E:120 C:508 Link One:5 Two:1 ULL:8 E:120 C:508 Phase:1 Link One:0 Two:2 ULL:24 E:160 C:511 Status:1073741824 Phase:-1 Amp:16 ";
            case 21:
                return "Creature Key_Node:0 Agent X:133855 Y:75678 D:22 C:486 Status:268435456 Phase:85 Agent X:136014 Y:88688 D:22 C:486 Status:268435456 Phase:85 Agent X:117638 Y:42581 D:22 C:486 Status:268435456 Phase:79 Agent X:123974 Y:53763 D:22 C:486 Status:268435456 Phase:88 Agent X:109577 Y:35512 D:22 C:486 Status:402653184 Phase:79 Agent X:122788 Y:68739 D:22 C:486 Status:268435456 Phase:85 Agent X:127044 Y:64825 D:22 C:486 Status:268435456 Phase:85 Agent X:132436 Y:104357 D:22 C:486 Status:805306368 Phase:86 Agent X:145335 Y:96959 D:22 C:486 Status:805306368 Phase:79 Agent X:118227 Y:55965 D:22 C:486 Status:268435456 Phase:88 Agent X:111621 Y:45891 D:22 C:486 Status:268435456 Phase:85 Agent X:128171 Y:79114 D:22 C:486 Status:268435456 Phase:87 Agent X:102883 Y:39015 D:22 C:486 Status:402653184 Phase:85 Agent X:130525 Y:91757 D:22 C:486 Status:268435456 Phase:85 Link One:3 Two:9 ULL:80 E:160 C:0 Status:1073741824 Phase:128 Amp:40 Link One:4 Two:12 ULL:80 E:160 C:0 Status:1073741824 Phase:192 Amp:40 Link One:1 Two:13 ULL:80 E:160 C:0 Status:1073741824 Phase:32 Amp:40 Link One:4 Two:8 ULL:256 E:160 C:0 Link One:7 Two:13 ULL:32 E:160 C:511 Link One:5 Two:11 ULL:32 E:160 C:511 Link One:10 Two:9 ULL:32 E:160 C:511 Link One:4 Two:2 ULL:32 E:160 C:511 Link One:12 Two:10 ULL:32 E:160 C:511 Link One:11 Two:13 ULL:32 E:160 C:511 Link One:3 Two:6 ULL:32 E:160 C:511 Link One:0 Two:1 ULL:32 E:160 C:511 Link One:6 Two:5 ULL:80 E:160 C:0 Status:1073741824 Phase:96 Amp:40 Link One:2 Two:3 ULL:32 E:160 C:511 Link One:12 Two:7 ULL:256 E:160 C:0 Link One:1 Two:8 ULL:32 E:160 C:511 Link One:9 Two:5 ULL:32 E:160 C:511 Link One:12 Two:8 ULL:333 E:160 C:0 Link One:2 Two:10 ULL:80 E:160 C:0 Status:1073741824 Phase:160 Amp:40 Link One:8 Two:7 ULL:62 E:160 C:511 Link One:0 Two:11 ULL:80 E:160 C:0 Status:1073741824 Phase:64 Amp:40 Link One:4 Two:7 ULL:333 E:160 C:0 Link One:6 Two:0 ULL:32 E:160 C:511 ";
            case 22:
                return "Creature Frequency:2041 Key_Node:0 Data:0  Agent X:165819 Y:172340 D:26 C:487 Status:268435456 Phase:88 Agent X:159612 Y:183937 D:26 C:489 Status:268435456 Phase:87 Agent X:179916 Y:172805 D:26 C:499 Status:805306368 Phase:93 Agent X:147534 Y:177689 D:26 C:489 Status:268435456 Phase:89 Agent X:152296 Y:173712 D:26 C:499 Status:402653184 Phase:85 Agent X:159016 Y:171492 D:26 C:487 Status:268435456 Phase:87 Agent X:173555 Y:162621 D:26 C:489 Status:268435456 Phase:82 Agent X:172319 Y:180241 D:26 C:489 Status:268435456 Phase:85 Link One:0 Two:6 ULL:50 E:160 C:511 Amp:5 Link One:2 Two:0 ULL:50 E:50 C:0 Phase:1 Amp:5 Link One:5 Two:0 ULL:49 E:77 C:511 Status:1610612736 Phase:4 Amp:7 Link One:7 Two:6 ULL:52 E:79 C:0 Phase:125 Link One:1 Two:4 ULL:50 E:162 C:511 Status:1610612736 Phase:1 Amp:2 Link One:4 Two:3 ULL:50 E:160 C:511 Status:1073741824 Phase:1 Amp:49 Link One:5 Two:1 ULL:49 E:160 C:511 Status:1610612736 Phase:2 Amp:2 Link One:6 Two:2 ULL:52 E:160 C:511 Status:1610612736 Phase:1 Link One:7 Two:0 ULL:50 E:160 C:511 Status:1073741824 Amp:1 Link One:4 Two:5 ULL:50 E:45 C:0 Amp:2 Link One:1 Two:3 ULL:50 E:78 C:0 Phase:255 Amp:40 Link One:3 Two:5 ULL:49 E:160 C:511 Phase:1 Amp:1 Link One:2 Two:7 ULL:49 E:160 C:511 Status:1073741824 Phase:254 Amp:2 Link One:2 Two:4 ULL:200 E:123 C:0 Status:1073741824 Phase:2 Amp:100 ";
            case 23:
                return "Creature Key_Node:0 Data:0  Agent X:178655 Y:77827 D:19 Status:1946157056 Phase:89 Agent X:172973 Y:58435 D:12 C:483 Status:402653184 Phase:80 Agent X:172200 Y:67475 D:19 C:59 Status:402653184 Phase:85 Agent X:179539 Y:70903 D:19 Status:1946157056 Phase:82 Agent X:174787 Y:94009 D:19 C:487 Status:536870912 Phase:124 Agent X:172248 Y:73638 D:19 C:59 Status:268435456 Phase:93 Agent X:159114 Y:55634 D:19 C:485 Status:402653184 Phase:6 Agent X:191313 Y:78486 D:19 C:487 Status:536870912 Phase:129 Agent X:175347 Y:54372 D:19 C:485 Status:402653184 Phase:3 Link One:2 Two:8 ULL:52 E:105 C:231 Phase:252 Amp:1 Link One:3 Two:0 ULL:25 E:160 C:0 Status:1073741824 Phase:2 Amp:3 Link One:6 Two:7 ULL:147 E:158 C:0 Phase:255 Amp:8 Link One:4 Two:7 ULL:90 E:159 C:0 Phase:253 Amp:24 Link One:6 Two:4 ULL:119 E:33 C:0 Status:1073741824 Amp:120 Link One:6 Two:8 ULL:89 E:162 C:0 Status:1073741824 Phase:128 Amp:24 Link One:2 Two:1 ULL:16 E:165 C:229 Status:1073741824 Phase:251 Amp:17 Link One:0 Two:5 ULL:25 E:82 C:229 Status:1073741824 Phase:8 Amp:3 Link One:8 Two:4 ULL:146 E:96 C:0 Phase:4 Amp:7 Link One:7 Two:8 ULL:120 E:31 C:0 Status:1073741824 Phase:4 Amp:3 Link One:5 Two:2 ULL:6 E:77 C:229 Amp:3 Link One:2 Two:6 ULL:58 E:99 C:231 Status:536870912 Phase:254 Amp:1 Link One:4 Two:5 ULL:53 E:103 C:231 Status:536870912 Phase:6 Amp:50 Link One:5 Two:7 ULL:48 E:102 C:231 Status:1610612736 Phase:6 Amp:46 Link One:3 Two:5 ULL:20 E:75 C:229 Status:536870912 Phase:6 Amp:18 ";
            case 24:
                return "Creature Key_Node:0 Agent X:103945 Y:82011 D:22 C:342 Status:402653184 Phase:85 Agent X:117481 Y:88523 D:22 C:487 Status:268435456 Phase:85 Agent X:99731 Y:87818 D:20 C:487 Status:268435456 Phase:87 Agent X:134109 Y:112466 D:28 C:487 Status:268435456 Phase:87 Agent X:110496 Y:82268 D:20 C:487 Status:268435456 Phase:87 Agent X:121472 Y:130963 D:30 C:487 Status:805306368 Phase:85 Agent X:113656 Y:98157 D:26 C:342 Status:268435456 Phase:85 Agent X:110419 Y:104064 D:24 C:487 Status:268435456 Phase:85 Agent X:126177 Y:105044 D:26 C:487 Status:268435456 Phase:85 Agent X:122035 Y:111270 D:28 C:342 Status:268435456 Phase:87 Agent X:99757 Y:74811 D:20 C:342 Status:402653184 Phase:87 Agent X:114715 Y:112075 D:26 C:487 Status:268435456 Phase:85 Agent X:103156 Y:96558 D:22 C:487 Status:268435456 Phase:85 Agent X:118785 Y:122160 D:28 C:487 Status:268435456 Phase:87 Agent X:109401 Y:89697 D:24 C:342 Status:268435456 Phase:85 Agent X:120549 Y:99081 D:24 C:487 Status:268435456 Phase:85 Agent X:141173 Y:119943 D:30 C:487 Status:805306368 Phase:85 Agent X:128975 Y:121748 D:30 C:342 Status:268435456 Phase:85 Link One:15 Two:14 ULL:52 E:160 C:123 Link One:3 Two:9 ULL:52 E:160 C:123 Link One:5 Two:16 ULL:70 E:40 C:0 Status:1073741824 Phase:160 Amp:40 Link One:11 Two:7 ULL:40 E:77 C:432 Phase:4 Amp:70 Link One:6 Two:11 ULL:52 E:160 C:123 Link One:0 Two:12 ULL:52 E:160 C:123 Link One:17 Two:5 ULL:52 E:160 C:79 Link One:16 Two:17 ULL:52 E:160 C:79 Link One:6 Two:14 ULL:40 E:77 C:511 Status:1610612736 Phase:64 Amp:20 Link One:12 Two:14 ULL:32 E:40 C:0 Link One:9 Two:13 ULL:52 E:160 C:123 Link One:7 Two:12 ULL:40 E:160 C:432 Link One:3 Two:8 ULL:40 E:160 C:432 Link One:14 Two:7 ULL:52 E:160 C:123 Link One:3 Two:17 ULL:32 E:40 C:0 Link One:15 Two:1 ULL:40 E:160 C:432 Link One:1 Two:0 ULL:52 E:160 C:123 Link One:16 Two:3 ULL:40 E:160 C:432 Phase:1 Link One:11 Two:9 ULL:32 E:40 C:0 Link One:9 Two:8 ULL:32 E:40 C:0 Link One:12 Two:2 ULL:40 E:160 C:432 Status:1610612736 Link One:8 Two:6 ULL:52 E:160 C:123 Link One:6 Two:7 ULL:32 E:40 C:0 Link One:1 Two:4 ULL:40 E:160 C:432 Status:1610612736 Link One:8 Two:15 ULL:40 E:77 C:432 Phase:4 Amp:70 Link One:15 Two:6 ULL:32 E:40 C:0 Link One:14 Two:1 ULL:32 E:40 C:0 Link One:10 Two:4 ULL:52 E:160 C:432 Link One:13 Two:11 ULL:40 E:160 C:432 Link One:14 Two:0 ULL:40 E:160 C:511 Status:1610612736 Phase:32 Amp:20 Link One:9 Two:6 ULL:40 E:160 C:511 Status:1610612736 Phase:96 Amp:20 Link One:17 Two:13 ULL:32 E:40 C:0 Link One:0 Two:2 ULL:20 E:40 C:0 Link One:10 Two:2 ULL:52 E:160 C:432 Link One:17 Two:9 ULL:40 E:160 C:511 Status:1610612736 Phase:128 Amp:20 Link One:0 Two:10 ULL:40 E:160 C:511 Status:1610612736 Amp:20 Link One:4 Two:0 ULL:20 E:40 C:0 Link One:5 Two:13 ULL:40 E:160 C:432 Phase:1 ";
            case 25:
                return "Creature Frequency:2337 Key_Node:0 Data:0  Agent X:138539 Y:137177 D:26 C:342 Status:268435456 Phase:79 Agent X:130129 Y:139034 D:26 C:342 Status:268435456 Phase:83 Agent X:118555 Y:130839 D:26 C:487 Status:402653184 Phase:255 Agent X:118754 Y:144574 D:26 C:487 Status:134217728 Agent X:134728 Y:147258 D:26 C:487 Status:805306368 Phase:131 Agent X:148113 Y:127422 D:26 C:487 Status:805306368 Phase:126 Link One:1 Two:3 ULL:44 E:80 C:511 Status:536870912 Phase:140 Amp:15 Link One:0 Two:5 ULL:40 E:82 C:511 Phase:2 Amp:10 Link One:3 Two:2 ULL:78 E:153 C:0 Status:1073741824 Phase:65 Amp:32 Link One:1 Two:0 ULL:47 E:120 C:111 Status:1610612736 Phase:255 Amp:31 Link One:1 Two:2 ULL:43 E:77 C:511 Status:536870912 Phase:127 Amp:15 Link One:5 Two:4 ULL:79 E:163 C:0 Status:1073741824 Phase:195 Amp:33 Link One:4 Two:0 ULL:40 E:80 C:511 Status:1073741824 Phase:254 Amp:13 ";
            case 26:
                return "Creature Frequency:2238 Key_Node:0 Data:0  Agent X:209286 Y:106870 D:26 C:342 Status:268435456 Phase:81 Agent X:203890 Y:98469 D:26 C:342 Status:268435456 Phase:129 Agent X:190834 Y:108568 D:26 C:487 Status:402653184 Phase:130 Agent X:215699 Y:98961 D:26 C:487 Status:134217728 Phase:77 Agent X:202808 Y:112216 D:26 C:342 Status:268435456 Phase:77 Agent X:197487 Y:111248 D:26 C:487 Status:805306368 Phase:129 Agent X:217812 Y:110473 D:26 C:487 Status:805306368 Phase:130 Link One:6 Two:0 ULL:39 E:80 C:359 Status:1610612736 Phase:254 Amp:12 Link One:3 Two:1 ULL:41 E:159 C:511 Status:1610612736 Phase:7 Amp:8 Link One:0 Two:5 ULL:40 E:83 C:359 Status:536870912 Phase:255 Amp:4 Link One:5 Two:6 ULL:80 E:160 C:0 Phase:193 Amp:4 Link One:4 Two:2 ULL:38 E:80 C:511 Status:536870912 Phase:126 Amp:5 Link One:0 Two:1 ULL:49 E:158 C:111 Status:1610612736 Phase:254 Amp:32 Link One:4 Two:0 ULL:43 E:122 C:111 Status:536870912 Amp:1 Link One:1 Two:2 ULL:58 E:160 C:0 Phase:6 Amp:2 Link One:3 Two:2 ULL:83 E:163 C:0 Status:1073741824 Phase:64 Amp:32 Link One:1 Two:4 ULL:51 E:162 C:0 Phase:1 Amp:5 Link One:4 Two:3 ULL:56 E:80 C:0 Status:1073741824 Phase:132 Amp:12 Link One:6 Two:4 ULL:56 E:159 C:0 Status:1073741824 Phase:2 Amp:2 Link One:5 Two:1 ULL:58 E:163 C:0 Status:1073741824 Phase:5 Amp:5 ";
            case 27:
                return "Creature Frequency:2118 Agent X:37504 Y:35315 D:22 C:98 Status:268435456 Phase:85 Agent X:52256 Y:13988 D:28 Status:1946157056 Phase:90 Agent X:22581 Y:53224 D:16 C:101 Status:268435456 Phase:85 Agent X:43401 Y:13792 D:28 Status:1946157056 Phase:87 Agent X:40534 Y:28380 D:24 C:97 Status:268435456 Phase:84 Agent X:27545 Y:47144 D:18 C:100 Status:268435456 Phase:86 Agent X:19644 Y:59731 D:14 C:79 Status:268435456 Phase:85 Write_point Agent X:18516 Y:57917 D:14 C:102 Status:402653184 Phase:91 Agent X:47571 Y:23590 D:26 C:96 Status:268435456 Phase:88 Agent X:30412 Y:30861 D:22 C:98 Status:268435456 Phase:85 Agent X:31354 Y:49002 D:18 C:100 Status:268435456 Phase:86 Agent X:28126 Y:38416 D:20 C:99 Status:268435456 Phase:78 Agent X:27082 Y:56320 D:16 C:101 Status:268435456 Phase:88 Agent X:36163 Y:23767 D:24 C:97 Status:268435456 Phase:85 Agent X:40867 Y:19138 D:26 C:96 Status:268435456 Phase:87 Agent X:34512 Y:40792 D:20 C:99 Status:268435456 Phase:77 Agent X:22771 Y:60768 D:14 C:102 Status:402653184 Phase:88 Link One:4 Two:0 ULL:32 E:162 C:111 Status:1610612736 Phase:207 Amp:17 Link One:11 Two:10 ULL:40 E:162 C:0 Link One:11 Two:5 ULL:30 E:159 C:111 Status:1610612736 Phase:38 Amp:14 Link One:9 Two:15 ULL:40 E:160 C:0 Status:1073741824 Link One:4 Two:9 ULL:40 E:162 C:0 Phase:253 Link One:0 Two:11 ULL:42 E:160 C:0 Phase:252 Link One:9 Two:0 ULL:32 E:161 C:0 Phase:255 Link One:13 Two:0 ULL:42 E:162 C:0 Phase:253 Amp:1 Link One:10 Two:2 ULL:37 E:160 C:0 Phase:1 Link One:2 Two:7 ULL:20 E:160 C:111 Status:536870912 Phase:3 Amp:10 Link One:8 Two:4 ULL:33 E:160 C:111 Status:1610612736 Phase:228 Amp:16 Link One:1 Two:8 ULL:32 E:160 C:111 Status:1610612736 Phase:248 Amp:16 Link One:2 Two:12 ULL:22 E:162 C:0 Status:1073741824 Phase:1 Link One:14 Two:8 ULL:33 E:162 C:0 Amp:1 Link One:12 Two:16 ULL:21 E:160 C:111 Status:536870912 Phase:127 Amp:6 Link One:9 Two:11 ULL:29 E:159 C:111 Status:1610612736 Phase:60 Amp:15 Link One:7 Two:6 ULL:8 E:158 C:511 Status:1610612736 Amp:1 Link One:13 Two:4 ULL:30 E:159 C:0 Phase:1 Amp:29 Link One:12 Two:7 ULL:34 E:159 C:0 Phase:255 Amp:33 Link One:14 Two:13 ULL:31 E:160 C:111 Status:1610612736 Phase:103 Amp:18 Link One:3 Two:1 ULL:36 E:163 C:0 Status:1073741824 Phase:1 Link One:5 Two:10 ULL:22 E:161 C:0 Link One:7 Two:16 ULL:19 E:9 C:0 Link One:3 Two:14 ULL:30 E:160 C:111 Status:1610612736 Phase:121 Amp:17 Link One:5 Two:12 ULL:38 E:159 C:0 Status:1073741824 Link One:16 Two:2 ULL:30 E:159 C:0 Status:1073741824 Link One:10 Two:12 ULL:28 E:158 C:111 Status:536870912 Phase:147 Amp:11 Link One:8 Two:13 ULL:40 E:160 C:0 Status:1073741824 Phase:254 Amp:3 Link One:11 Two:15 ULL:28 E:161 C:0 Status:1073741824 Phase:1 Link One:3 Two:8 ULL:40 E:159 C:0 Link One:16 Two:6 ULL:8 E:158 C:511 Phase:2 Amp:7 Link One:14 Two:4 ULL:40 E:160 C:0 Phase:4 Link One:15 Two:10 ULL:27 E:160 C:111 Status:536870912 Phase:168 Amp:13 Link One:1 Two:14 ULL:38 E:160 C:0 Status:1073741824 Amp:2 Link One:5 Two:2 ULL:28 E:160 C:111 Status:1610612736 Phase:22 Amp:12 Link One:15 Two:5 ULL:40 E:160 C:0 Phase:2 Amp:39 Link One:13 Two:9 ULL:32 E:162 C:111 Status:1610612736 Phase:80 Amp:16 Link One:0 Two:15 ULL:30 E:161 C:111 Status:1610612736 Phase:188 Amp:14 ";
            case 28:
                return "Creature Key_Node:0 Agent X:170436 Y:135448 D:24 C:486 Status:268435456 Phase:85 Agent X:188178 Y:143450 D:18 C:483 Status:268435456 Phase:85 Write_point Agent X:181610 Y:148298 D:18 C:483 Status:268435456 Phase:85 Agent X:175870 Y:148319 D:22 C:485 Status:268435456 Phase:85 Agent X:187703 Y:148771 D:16 C:482 Status:268435456 Phase:85 Agent X:170937 Y:143699 D:24 C:486 Status:268435456 Phase:85 Agent X:178019 Y:150078 D:20 C:484 Status:268435456 Phase:79 Agent X:177238 Y:140971 D:22 C:485 Status:268435456 Phase:85 Agent X:201510 Y:141778 D:14 C:481 Status:402653184 Phase:88 Agent X:155269 Y:133202 D:28 Status:1946157056 Phase:86 Agent X:183048 Y:144135 D:20 C:484 Status:268435456 Phase:80 Agent X:194188 Y:142771 D:16 C:482 Status:268435456 Phase:85 Agent X:164233 Y:131584 D:26 C:487 Status:268435456 Phase:87 Agent X:159555 Y:125507 D:28 Status:1946157056 Phase:87 Agent X:163626 Y:139893 D:26 C:487 Status:268435456 Phase:88 Agent X:196728 Y:146405 D:14 C:481 Status:402653184 Phase:88 Link One:9 Two:14 ULL:32 E:160 C:111 Status:1610612736 Phase:248 Amp:16 Link One:0 Two:7 ULL:32 E:160 C:111 Status:1610612736 Phase:80 Amp:16 Link One:13 Two:12 ULL:32 E:160 C:111 Status:1610612736 Phase:120 Amp:16 Link One:12 Two:0 ULL:32 E:160 C:111 Status:1610612736 Phase:100 Amp:16 Link One:10 Two:1 ULL:32 E:160 C:111 Status:1610612736 Phase:40 Amp:14 Link One:14 Two:5 ULL:32 E:160 C:111 Status:1610612736 Phase:228 Amp:16 Link One:6 Two:2 ULL:32 E:160 C:111 Status:1610612736 Phase:168 Amp:14 Link One:2 Two:4 ULL:28 E:160 C:111 Status:1610612736 Phase:148 Amp:12 Link One:1 Two:11 ULL:28 E:160 C:111 Status:1610612736 Phase:20 Amp:12 Link One:13 Two:9 ULL:36 E:160 C:0 Link One:3 Two:6 ULL:32 E:160 C:111 Status:1610612736 Phase:188 Amp:16 Link One:4 Two:15 ULL:24 E:160 C:111 Status:1610612736 Phase:128 Amp:10 Link One:11 Two:8 ULL:24 E:160 C:111 Status:1610612736 Amp:10 Link One:4 Two:8 ULL:32 E:160 C:0 Link One:5 Two:3 ULL:32 E:160 C:111 Status:1610612736 Phase:208 Amp:16 Link One:8 Two:15 ULL:32 E:160 C:111 Link One:7 Two:10 ULL:32 E:160 C:111 Status:1610612736 Phase:60 Amp:16 Link One:9 Two:12 ULL:32 E:160 C:0 Link One:12 Two:14 ULL:32 E:160 C:0 Link One:14 Two:0 ULL:32 E:160 C:0 Link One:0 Two:5 ULL:32 E:160 C:0 Link One:5 Two:7 ULL:32 E:160 C:0 Link One:7 Two:3 ULL:32 E:160 C:0 Link One:3 Two:10 ULL:32 E:160 C:0 Link One:10 Two:6 ULL:32 E:160 C:0 Link One:6 Two:1 ULL:32 E:160 C:0 Link One:1 Two:2 ULL:32 E:160 C:0 Link One:2 Two:11 ULL:32 E:160 C:0 Link One:11 Two:4 ULL:32 E:160 C:0 ";
            case 29:
                return "Creature Frequency:2141 Key_Node:0 Data:0  Agent X:36678 Y:26627 D:19 C:489 Status:402653184 Phase:89 Agent X:19706 Y:21926 D:19 C:499 Status:805306368 Phase:93 Agent X:36780 Y:13274 D:16 C:489 Status:268435456 Phase:87 Agent X:26602 Y:27782 D:19 C:489 Status:268435456 Phase:80 Agent X:32517 Y:16285 D:19 C:489 Status:268435456 Phase:87 Agent X:22453 Y:18151 D:16 C:489 Status:268435456 Phase:81 Agent X:33776 Y:32115 D:16 C:489 Status:268435456 Phase:85 Agent X:31307 Y:25074 D:16 C:489 Status:268435456 Phase:91 Link One:4 Two:3 ULL:44 E:162 C:0 Status:1073741824 Amp:22 Link One:0 Two:3 ULL:37 E:162 C:511 Status:536870912 Phase:255 Amp:23 Link One:2 Two:4 ULL:15 E:160 C:511 Status:536870912 Phase:2 Amp:4 Link One:0 Two:1 ULL:56 E:156 C:0 Status:1073741824 Phase:254 Amp:23 Link One:1 Two:4 ULL:34 E:160 C:511 Status:1610612736 Amp:20 Link One:5 Two:1 ULL:15 E:160 C:511 Status:536870912 Phase:255 Link One:3 Two:1 ULL:37 E:162 C:511 Status:536870912 Phase:1 Amp:22 Link One:4 Two:0 ULL:37 E:162 C:511 Status:536870912 Phase:254 Amp:22 Link One:0 Two:6 ULL:18 E:159 C:511 Status:536870912 Link One:7 Two:3 ULL:15 E:163 C:511 ";
            // Modes with no case return a one-space string rather than null, so reset and
            // drawStars always pass the loader a non-null value.
            default:
                return " ";
        }
    }
    
    /**
     * Parses the current mode's layout once more at the origin. Its last argument is 128 plus
     * random.nextInt(128), so repeated calls can differ in that argument.
     */
    public void drawStars() {
        ShoalsLoader.parseWithContext(getLevelData(Shoals.creatureMode), Shoals.world, 
                0, 0, 128 + random.nextInt(128));
    }
    
    /**
     * rebuildGrid reads creatureSize and agentSize, so scale changes made through the setters reach
     * the grid only when this runs.
     */
    public void rebuildGrid() {
        // Example: the compact sizes 30 and 14 give (30 + 14 + 4) << 8 = 12288, and the loop below
        // stops at i = 14 because 1 << 13 = 8192 is too small. The other preset's 48 and 30 give
        // 20992, and the loop stops at i = 15.
        worldSize = (creatureSize + agentSize + 4) << fixedShift;
        
        // smallest power of two (at least 2^12) above worldSize
        i = 12;
        // The loop stops as soon as 1 << i is at least worldSize, so a worldSize exactly equal to
        // a power of two keeps that power. The search never goes below 12.
        while (worldSize > (1 << i)) {
            i++;
        }
        
        // The Grid is built from the exponent alone and no reference to it is kept here. Later
        // code reads Grid's static fields, such as cells, cellShift, gridWidth and gridHeight.
        new Grid(i);
        // After the grid changes, every stored cell index is stale. Setting them to -1 makes the
        // next reassignGridCells treat every object as moved, because the cells it computes are
        // clamped to zero or above and never match -1.
        invalidateCellIndices();
    }
    
    /**
     * Covers agents below count and creatures below creatureCount. Objects parked past the counts
     * keep their old indices.
     */
    public void invalidateCellIndices() {
        for (i = 0; i < count; i++) {
            entities[i].gridCellX = -1;
            entities[i].gridCellY = -1;
        }
        
        for (i = 0; i < creatureCount; i++) {
            creatures[i].gridCellX = -1;
            creatures[i].gridCellY = -1;
        }
    }
    
    // Finds the outermost grouped agents and derives the scroll offsets from them.
    public void updateBounds() {
        // All of the bounds work runs only with basic creatures. Otherwise offsetX and offsetY
        // keep whatever values they last had.
        if (Shoals.basicCreatures) {
            // The bounds start at the quarter and three-quarter marks. An agent therefore becomes
            // minXAgent or another extreme only if it lies outside the middle half of the canvas
            // on that axis.
            int minX = ShoalsCanvas.quarterWidth, minY = ShoalsCanvas.quarterHeight, maxX = ShoalsCanvas.threeQuarterWidth, maxY = ShoalsCanvas.threeQuarterHeight;
            Boid agent;
            int cx, cy;
            
            // Cleared on every call, so a recycle below can only hit an agent found by this scan.
            minXAgent = null;
            maxXAgent = null;
            minYAgent = null;
            maxYAgent = null;
            
            // Scans from the highest index down. Each axis uses else-if, so one agent can set at
            // most one bound per axis.
            for (i = count; --i >= 0;) {
                agent = entities[i];
                
                // Agents with flag 0x100000 set, or with no group, are left out of the bounds.
                if ((agent.flags & 0x100000) == 0) {
                    if (agent.group != null) {
                        cx = agent.posX;
                        cy = agent.posY;
                        
                        if (cx > maxX) {
                            maxX = cx;
                            maxXAgent = agent;
                        } else if (cx < minX) {
                            minX = cx;
                            minXAgent = agent;
                        }

                        if (cy > maxY) {
                            maxY = cy;
                            maxYAgent = agent;
                        } else if (cy < minY) {
                            minY = cy;
                            minYAgent = agent;
                        }
                    }
                }
            }

            offsetX = 0;
            offsetY = 0;

            // updateFocus has to run before the tests below, which compare focusX and focusY with
            // the canvas marks.
            updateFocus();

            // When the focus is right of the three-quarter mark and maxX is past
            // fifteen-sixteenths, offsetX becomes a quarter of that overshoot, as a negative
            // value. Example: a mark of 600 and maxX of 640 give (600 - 640) >> 2 = -10. The
            // leftmost tracked agent is recycled if it lies left of the one-sixteenth mark.
            if (focusX > ShoalsCanvas.threeQuarterWidth) {
                if (maxX > ShoalsCanvas.fifteenSixteenthsWidth) {
                    offsetX = (ShoalsCanvas.fifteenSixteenthsWidth - maxX) >> 2;
                }

                if ((minXAgent != null) && (minXAgent.posX < ShoalsCanvas.sixteenthWidth)) {
                    minXAgent.recycle();
                }
            }

            // Vertical version of the case above: a focus below the three-quarter height mark
            // gives a negative offsetY from maxY's overshoot, and the top-most tracked agent is
            // recycled if it lies past the one-sixteenth mark.
            if (focusY > ShoalsCanvas.threeQuarterHeight) {
                if (maxY > ShoalsCanvas.fifteenSixteenthsHeight) {
                    offsetY = (ShoalsCanvas.fifteenSixteenthsHeight - maxY) >> 2;
                }

                if ((minYAgent != null) && (minYAgent.posY < ShoalsCanvas.sixteenthHeight)) {
                    minYAgent.recycle();
                }
            }

            // Mirror case for a focus left of the quarter mark. offsetX is positive here, a
            // quarter of how far minX lies left of one-sixteenth, and the rightmost tracked agent
            // past fifteen-sixteenths is recycled. On one axis this branch and the one above both
            // apply only if the focus passes both marks.
            if (focusX < ShoalsCanvas.quarterWidth) {
                if (minX < ShoalsCanvas.sixteenthWidth) {
                    offsetX = (ShoalsCanvas.sixteenthWidth - minX) >> 2;
                }

                if ((maxXAgent != null) && (maxXAgent.posX > ShoalsCanvas.fifteenSixteenthsWidth)) {
                    maxXAgent.recycle();
                }
            }
            
            // Vertical mirror: a focus above the quarter height mark gives a positive offsetY, and
            // the bottom-most tracked agent past fifteen-sixteenths is recycled.
            if (focusY < ShoalsCanvas.quarterHeight) {
                if (minY < ShoalsCanvas.sixteenthHeight) {
                    offsetY = (ShoalsCanvas.sixteenthHeight - minY) >> 2;
                }

                if ((maxYAgent != null) && (maxYAgent.posY > ShoalsCanvas.fifteenSixteenthsHeight)) {
                    maxYAgent.recycle();
                }
            }
        }
    }
    
    /**
     * Only creatures[0] counts. With several creatures, the others never move the focus.
     */
    public void updateFocus() {
        if (creatureCount > 0) {
            focusX = creatures[0].posX;
            focusY = creatures[0].posY;
        } else {
            focusX = ShoalsCanvas.mouseX;
            focusY = ShoalsCanvas.mouseY;
        }
    }
    
    /**
     * Runs one frame in a fixed order: bounds, link preparation, erase and update creatures, erase
     * and update agents, draw links, steering forces, repaint creatures, repaint agents, then grid
     * collisions. Every erase comes before any update and every paint after the forces, so each
     * sprite is cleared at its old place and drawn at its new one.
     */
    public void step() {
        updateBounds();

        // Links are prepared and updated only when active links are on and effectLayers is
        // positive. renderAll below checks the same condition.
        if (Shoals.activeLinks && (effectLayers > 0)) {
            links.prepareAll();
            links.updateAll();
        }

        if (creatureCount > 0) {
            beginCreaturePaint();

            // While paused, sprites are still erased and repainted but not updated, so the frame
            // redraws a frozen state.
            if (!Shoals.paused) {
                updateCreatures();
            }
        }

        if (count > 0) {
            // collideAll calls update on every agent. Here it runs between the agent erase and the
            // link render.
            prepareAll();

            if (!Shoals.paused) {
                collideAll();
            }
        }

        if (Shoals.activeLinks && (effectLayers > 0)) {
            links.renderAll();
        }

        // applyForces runs even while paused. In this method only the updates and the grid
        // collisions check Shoals.paused.
        applyForces();

        if (creatureCount > 0) {
            endCreaturePaint();
        }

        if (count > 0) {
            finishAll();
        }

        // Collisions come last, after painting, so position changes they cause are drawn on the
        // next frame.
        if (Shoals.detectCollisions) {
            if (!Shoals.paused) {
                collideGridNeighbours();
            }
        }
    }
    
    /**
     * Alternative frame driver. With a nonzero showMode, it erases everything once, runs showMode
     * + 1 simulation passes and paints once. With showMode at zero, it erases, updates and paints
     * each sprite in turn. Boid.world is pointed here first so that agent updates refer to this
     * world.
     */
    public void runPhysicsLoop() {
        Boid.world = this;
        
        updateBounds();

        // Example: showMode 2 runs passIndex 0, 1 and 2. That gives three agent passes of updates,
        // links, forces and collisions, followed by three creature passes.
        if (Shoals.showMode != 0) {
            if (count > 0) {
                prepareAll();
            }

            for (passIndex = 0; passIndex <= Shoals.showMode; passIndex++) {
                if (!Shoals.paused) {
                    if (count > 0) {
                        collideAll();
                    }

                    if (Shoals.activeLinks && (effectLayers > 0)) {
                        links.runAll();
                    }

                    applyForces();
                    if (Shoals.detectCollisions) {
                        collideGridNeighbours();
                    }
                }
            }

            // Agents are painted once after all passes, so the intermediate passes are never
            // drawn.
            if (count > 0) {
                finishAll();
            }

            // Creatures get their own erase, pass loop and paint after agents are painted. Grid
            // collisions run again in every creature pass, so agents are pushed there too.
            if (creatureCount > 0) {
                beginCreaturePaint();
            }

            for (passIndex = 0; passIndex <= Shoals.showMode; passIndex++) {
                if (!Shoals.paused) {
                    if (creatureCount > 0) {
                        updateCreatures();
                    }

                    if (Shoals.detectCollisions) {
                        collideGridNeighbours();
                    }
                }
            }

            if (creatureCount > 0) {
                endCreaturePaint();
            }
        } else {
            if (count > 0) {
                // Quality 1 and 3 switch to the background colour before each agent erase. The
                // other two branches erase without that call.
                if ((Shoals.quality == 1) || (Shoals.quality == 3)) {
                    // Highest index first, the same order collideAll uses.
                    for (index = count; --index >= 0;) {
                        Display.useBackgroundColour();
                        entities[index].erase();
                        if (!Shoals.paused) {
                            entities[index].update();
                        }
                        entities[index].paint();
                    }
                } else {
                    if (Shoals.quality == 5) {
                        for (index = count; --index >= 0;) {
                            entities[index].erase();
                            if (!Shoals.paused) {
                                entities[index].update();
                            }
                            entities[index].paint();
                        }
                    } else {
                        for (index = count; --index >= 0;) {
                            entities[index].erase();
                            if (!Shoals.paused) {
                                entities[index].update();
                            }
                            entities[index].paint();
                        }
                    }

                }
            }

            // Creatures always switch to the background colour before erasing, whatever the
            // quality setting.
            if (creatureCount > 0) {
                for (index = creatureCount; --index >= 0;) {
                    Display.useBackgroundColour();
                    creatures[index].erase();
                    if (!Shoals.paused) {
                        creatures[index].update();
                    }
                    creatures[index].paint();
                }
            }

            if (Shoals.activeLinks && (effectLayers > 0)) {
                links.runAll();
            }

            // In this branch forces and collisions are skipped while paused. In step, applyForces
            // is not.
            if (!Shoals.paused) {
                applyForces();

                if (Shoals.detectCollisions) {
                    collideGridNeighbours();
                }
            }
        }
    }
    
    /**
     * Brute-force overlap pass over every unordered pair in the combined index space, agents first
     * and then creatures. Example: 3 agents and 1 creature give i from 0 to 2 and j from i + 1 to
     * 3, six pairs in all. With zero or one object, no pair is tested.
     */
    public void relaxPairs() {
        for (i = 0; i < count + creatureCount - 1; i++) {
            // selectAgentByIndex reads i and selectPartnerByIndex reads j, so both counters have
            // to be set before these calls.
            selectAgentByIndex();
                        
            for (j = i + 1; j < (count + creatureCount); j++) {
                selectPartnerByIndex();
                applyPairForce();
            }
        }
    }
    
    /**
     * Grid-based overlap pass, used unless Shoals.useSquareAlgorithm is set. Cells are refreshed
     * first, so each object's gridCellX and gridCellY name the cell list it is in before any
     * neighbour is read.
     */
    public void collideGridNeighbours() {
        if (!Shoals.useSquareAlgorithm) {
            reassignGridCells();
            
            // Visits agents and creatures together, indexed as in selectAgentByIndex.
            for (i = 0; i < (count + creatureCount); i++) {
                selectAgentByIndex();
                
                cellX = current.gridCellX;
                cellY = current.gridCellY;

                // own cell: only the agents after this one, so each pair is handled once
                currentCell = Grid.cells[cellX][cellY];
                // dx is the shared scratch field, used here as the start index. Starting one past
                // the object's own slot skips the object itself and every earlier member, whose
                // own scans have already met this one.
                dx = 1 + currentCell.indexOf(current);

                for (j = dx; j < currentCell.size; j++) {
                    other = currentCell.nodes[j];
                    applyPairForce();
                }
                
                // Only the left column (left, up-left, down-left) and the cell above are visited.
                // A pair in the other four directions is found when the object in that cell scans
                // its own left column or the cell above. Each neighbouring pair is therefore
                // tested once per pass.
                if (cellX > 0) {
                    currentCell = Grid.cells[cellX - 1][cellY];
                    
                    for (j = 0; j < currentCell.size; j++) {
                        other = currentCell.nodes[j];
                        applyPairForce();
                    }
                    
                    if (cellY > 0) {
                        currentCell = Grid.cells[cellX - 1][cellY - 1];
                        
                        for (j = 0; j < currentCell.size; j++) {
                            other = currentCell.nodes[j];
                            applyPairForce();
                        }
                    }
                    
                    // Tested against gridHeight - 1 so that cellY + 1 stays inside the grid.
                    if (cellY < (Grid.gridHeight - 1)) {
                        currentCell = Grid.cells[cellX - 1][cellY + 1];
                        
                        for (j = 0; j < currentCell.size; j++) {
                            other = currentCell.nodes[j];
                            applyPairForce();
                        }
                    }
                }
                
                if (cellY > 0) {
                    currentCell = Grid.cells[cellX][cellY - 1];
                    
                    for (j = 0; j < currentCell.size; j++) {
                        other = currentCell.nodes[j];
                        applyPairForce();
                    }
                }
            }
        } else {
            // Square mode skips the grid and tests every pair.
            relaxPairs();
        }
    }
    
    /**
     * An i below count selects an agent, and an i of count or more selects creatures[i - count].
     * Example: with count 600, i = 600 selects creatures[0].
     */
    public void selectAgentByIndex() {
        if (i < count) {
            current = entities[i];
        } else {
            current = creatures[i - count];
        }
    }
    
    /**
     * Same mapping as selectAgentByIndex, but it reads j and writes other.
     */
    public void selectPartnerByIndex() {
        if (j < count) {
            other = entities[j];
        } else {
            other = creatures[j - count];
        }
    }
    
    /**
     * Moves each object into the cell its position falls in, found by shifting the fixed-point
     * position right by Grid.cellShift. Objects whose cell is unchanged are left alone.
     */
    public void reassignGridCells() {
        for (i = 0; i < (count + creatureCount); i++) {
            selectAgentByIndex();
            
            cellX = current.posX >>> Grid.cellShift;
            cellY = current.posY >>> Grid.cellShift;

            // Negative results are clamped to the first column or row.
            if (cellX < 0) {
                cellX = 0;
            }

            if (cellY < 0) {
                cellY = 0;
            }

            if ((current.gridCellX != cellX) || (current.gridCellY != cellY)) {
                // The object is added to its new cell before it is removed from the old one, and
                // the stored indexes are updated last. removeFromCell therefore gets the old
                // coordinates, which are -1 right after invalidateCellIndices.
                Grid.addToCell(cellX, cellY, current);
                Grid.removeFromCell(current.gridCellX, current.gridCellY, current);
                current.gridCellX = cellX;
                current.gridCellY = cellY;
            }
        }
    }
    
    /**
     * Steering pass: starts a contact step, refreshes the focus, then turns and pushes agents and
     * pulls creatures. In compact layout only agentDrift is applied, and that preset sets it to
     * zero.
     */
    public void applyForces() {
        // In step and runPhysicsLoop the grid collisions come after this call, so any addContact
        // in applyPairForce follows beginStep within a frame.
        Shoals.world.contacts.beginStep();
        updateFocus();

        if (count > 0) {
            for (i = 0; i < count; i++) {
                current = entities[i];

                // Outside compact layout, each agent gets a heading picked from its offset to the
                // focus, plus Boid.bias, truncated to a byte.
                if (!Shoals.compactLayout) {
                    // The heading comes from the agent's offset to the focus. The byte cast wraps
                    // the sum with Boid.bias into the byte range. applyPush is called after
                    // lastHeading is assigned.
                    current.lastHeading = (byte) (pickDirection(current.posX - focusX, 
                                                            current.posY - focusY) + Boid.bias);
                    current.applyPush(agentFriction);
                }

                // agentDrift is added in both layouts, and reset sets it to zero in both presets.
                current.velY += agentDrift;
            }
        }

        // Each creature steps toward the mouse by creatureAttraction on each axis by comparing
        // positions. An axis with an exact match is left alone. Example with attraction 50: a
        // creature whose posX is below mouseX gains 50 in velX.
        if (!Shoals.compactLayout && (creatureCount > 0)) {
            for (j = 0; j < creatureCount; j++) {
                if (creatures[j].posX < ShoalsCanvas.mouseX) {
                    creatures[j].velX += creatureAttraction;
                } else if (creatures[j].posX > ShoalsCanvas.mouseX) {
                    creatures[j].velX -= creatureAttraction;
                }

                if (creatures[j].posY < ShoalsCanvas.mouseY) {
                    creatures[j].velY += creatureAttraction;
                } else if (creatures[j].posY > ShoalsCanvas.mouseY) {
                    creatures[j].velY -= creatureAttraction;
                }
                
                creatures[j].velY += agentDrift;
            }
        }
    }
    
    // Random heading within the sector picked by the sign and size of the offset.
    public byte pickDirection(int deltaX, int deltaY) {
        // dx & 15 gives 0 to 15 and dx >>> 31 adds the sign bit, so the random part is 0 to 16.
        // The sector bases are 0 or 16 when both offsets are negative, 32 or 48 for x non-negative
        // and y negative, 64 or 80 when both are non-negative, and 96 or 112 for x negative and y
        // non-negative. In each pair the base is picked by comparing the axis magnitudes.
        dx = random.nextInt();
        
        if ((deltaX < 0) && (deltaY < 0)) {
            if (deltaX < deltaY) {
                return (byte) ((dx & 15) + (dx >>> 31));
            } else {
                return (byte) ((dx & 15) + (dx >>> 31) + 16);
            }
        } else if ((deltaX < 0) && (deltaY >= 0)) {
            // Example: deltaX -10 and deltaY 5 fail -deltaX < deltaY, so the result is 112 plus
            // the random part, masked below.
            if (-deltaX < deltaY) {
                return (byte) (16 + (dx & 15) + (dx >>> 31) + 80);
            } else {
                // Only this branch is AND-ed with Boid.angleMask. Before masking it can reach 112
                // + 16 = 128.
                return (byte) ((16 + (dx & 15) + (dx >>> 31) + 96) & Boid.angleMask);
            }
        } else if ((deltaX >= 0) && (deltaY < 0)) {
            if (deltaX < -deltaY) {
                return (byte) (16 + (dx & 15) + (dx >>> 31) + 16);
            } else {
                return (byte) (16 + (dx & 15) + (dx >>> 31) + 32);
            }
        } else {
            if (deltaX > deltaY) {
                return (byte) (16 + (dx & 15) + (dx >>> 31) + 48);
            } else {
                return (byte) (16 + (dx & 15) + (dx >>> 31) + 64);
            }
        }
    }
    
    // Pushes two overlapping agents apart; the heavier one is moved less.
    public void applyPairForce() {
        // Works in fixed point: radiusSum is in whole units and scaledRadius is radiusSum << 8.
        // Three cheap rejections run before any multiply. Each axis gap has to be below
        // scaledRadius, and the two gaps together have to be below 1.5 times scaledRadius.
        radiusSum = current.radius + other.radius;
        scaledRadius = radiusSum << fixedShift;
        dx = current.posX - other.posX;
        absDx = (dx < 0) ? -dx : dx;

        if (absDx < scaledRadius) {
            dy = current.posY - other.posY;
            absDy = (dy < 0) ? -dy : dy;
        } else {
            return;
        }

        if (!(absDy < scaledRadius)) {
            return;
        }
        
        // Rearranged, this requires absDx + absDy < scaledRadius + scaledRadius / 2, which cuts
        // the corners off the square test. Example: radii 10 and 6 give scaledRadius 4096, and
        // gaps of 2560 and 2048 sum to 4608, under 6144, so the pair passes.
        if (!((scaledRadius + (scaledRadius >> 1) - absDx) > absDy)) {
            return;
        }

        // The exact test drops the fraction first. In the example, 2560 and 2048 become 10 and 8,
        // distSq = 164, which is below 16 * 16 = 256, so the pair overlaps.
        tmpX = absDx >> fixedShift;
        tmpY = absDy >> fixedShift;
        distSq = (tmpX * tmpX) + (tmpY * tmpY);

        radiusSqLimit = (radiusSum * radiusSum);

        if (distSq < radiusSqLimit) {
            // Same material needs a shared, non-null group. Two agents without a group count as
            // different.
            sameMaterial = (current.group == other.group) && (current.group != null);
            
            // From here distSq holds the integer root of 1 + distSq, a whole-unit distance. Adding
            // 1 keeps the argument positive when the two centres share a whole-unit cell. In the
            // example the root of 165 is about 12.
            distSq = MathUtil.sqrt(1 + distSq);

            // Dividing the fixed-point offset by the whole-unit distance keeps the normal in
            // fixed-point scale. In the example with dy = -2048, that gives 2560 / 12 = 213 and
            // -2048 / 12 = -170.
            normX = dx / distSq;
            normY = dy / distSq;
            tmpX = current.velX - other.velX;
            tmpY = current.velY - other.velY;
            // The relative velocity is projected onto the normal, shifted down and negated. The
            // result is positive only when the two are closing on each other, and a pair that is
            // separating is never pushed.
            impulse = -(((tmpX * normX) + (tmpY * normY)) >> fixedShift);

            // With Shoals.collideSelfOnly set, only same-group pairs are pushed.
            if ((impulse > 0) && (sameMaterial || !Shoals.collideSelfOnly)) {
                // The overlap depth sets a minimum push: (radiusSum - distance) << 6 for the same
                // group, and << 8 plus baseOffset otherwise. Example with depth 16 - 12 = 4 and
                // baseOffset 1920: 256 for the same group and 1024 + 1920 = 2944 otherwise.
                if (sameMaterial) {
                    clampedImpulse = (radiusSum - distSq) << 6;
                } else {
                    clampedImpulse = ((radiusSum - distSq) << 8) + baseOffset;
                    
                    // Contacts are recorded only between different groups. When one side has
                    // 0x200000 and the other lacks 0x800000 and has a zero low byte, that other
                    // side is passed to addContact first.
                    if (((current.flags & 0x200000) != 0) && ((other.flags & 0x800000) == 0)) {
                        if ((other.flags & 0xFF) == 0) {
                            contacts.addContact(other, current);
                        }
                    } else if (((other.flags & 0x200000) != 0) && ((current.flags & 0x800000) == 0)) {
                        if ((current.flags & 0xFF) == 0) {
                            contacts.addContact(current, other);
                        }
                    }
                }

                // Only the overlap minimum is capped, at 1 << 24. A larger closing impulse is not.
                if (clampedImpulse > maxImpulse) {
                    clampedImpulse = maxImpulse;
                }

                // This raises impulse to at least the overlap minimum. It never lowers an impulse
                // that is already larger.
                if (impulse < clampedImpulse) {
                    impulse = clampedImpulse;
                }

                normX *= impulse;
                normY *= impulse;

                // Splits a total of 2 * normX (and likewise normY) by the weight difference k. The
                // side with the smaller weight gets normX >> k, and the other gets the rest.
                // Example: k = 2 gives normX / 4 against 7/4 * normX, and equal weights give normX
                // each. Adding to current and subtracting from other pushes them apart along the
                // offset.
                massRatioShift = current.weight - other.weight;

                if (massRatioShift < 0) {
                    tmpX = (normX >> -massRatioShift);
                    tmpY = (normY >> -massRatioShift);
                    
                    // The final >> 9 scales each share down before it reaches velocity.
                    current.velX += tmpX >> 9;
                    current.velY += tmpY >> 9;

                    other.velX -= ((normX << 1) - tmpX) >> 9;
                    other.velY -= ((normY << 1) - tmpY) >> 9;
                } else {
                    tmpX = (normX >> massRatioShift);
                    tmpY = (normY >> massRatioShift);
                    current.velX += ((normX << 1) - tmpX) >> 9;
                    current.velY += ((normY << 1) - tmpY) >> 9;

                    other.velX -= tmpX >> 9;
                    other.velY -= tmpY >> 9;
                }
            }
        }
    }
    
    /**
     * Linear search over agents and then creatures for the first object whose own radius contains
     * (x, y), both in fixed point. Returns null when none does. It overwrites i, current and the
     * scratch fields, so a caller looping on i loses its counter.
     */
    public Boid findAgentNearby(int x, int y) {
        for (i = 0; i < (count + creatureCount); i++) {
            selectAgentByIndex();
            
            radiusSum = current.radius << fixedShift;
            dx = current.posX - x;
            absDx = (dx < 0) ? -dx : dx;
            
            // Per-axis box checks reject distant candidates before the squared test on whole
            // units. Example: with radius 5 and an offset of (1024, 768), the values become 4 and
            // 3 and 25 is not below 25, so a point exactly on the rim misses.
            if (absDx < radiusSum) {
                dy = current.posY - y;
                absDy = (dy < 0) ? -dy : dy;
            
                if (absDy < radiusSum) {
                    tmpX = absDx >> fixedShift;
                    tmpY = absDy >> fixedShift;
                    distSq = (tmpX * tmpX) + (tmpY * tmpY);
                    radiusSqLimit = (current.radius * current.radius);

                    if (distSq < radiusSqLimit) {
                        return current;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Finds the object under (x, y). With the square algorithm it falls back to the linear search.
     * Otherwise it searches the 3 by 3 block of cells around the point in this order: own cell,
     * left column, right column, above, below. The first hit is returned, or null.
     */
    public Boid findAgentAtPoint(int x, int y) {
        if (Shoals.useSquareAlgorithm) {
            return findAgentNearby(x, y);
        } else {
            // Both ends are clamped, so a point beyond the grid maps to the nearest edge cell.
            cellX = x >>> Grid.cellShift;
            cellY = y >>> Grid.cellShift;
            
            if (cellX < 0) {
                cellX = 0;
            }

            if (cellX >= Grid.gridWidth) {
                cellX = Grid.gridWidth - 1;
            }

            if (cellY < 0) {
                cellY = 0;
            }

            if (cellY >= Grid.gridHeight) {
                cellY = Grid.gridHeight - 1;
            }
            
            currentCell = Grid.cells[cellX][cellY];
            // findAgentInCell reads currentCell and overwrites current and i. Each neighbour is
            // tried only if this cell had no hit.
            current = findAgentInCell(x, y);

            if (current != null) {
                return current;
            }
            
            if (cellX > 0) {
                currentCell = Grid.cells[cellX - 1][cellY];
                current = findAgentInCell(x, y);

                if (current != null) {
                    return current;
                }

                if (cellY > 0) {
                    currentCell = Grid.cells[cellX - 1][cellY - 1];
                    current = findAgentInCell(x, y);

                    if (current != null) {
                        return current;
                    }
                }

                if (cellY < (Grid.gridHeight - 1)) {
                    currentCell = Grid.cells[cellX - 1][cellY + 1];
                    current = findAgentInCell(x, y);

                    if (current != null) {
                        return current;
                    }
                }
            }
            
            if (cellX < (Grid.gridWidth - 1)) {
                currentCell = Grid.cells[cellX + 1][cellY];
                current = findAgentInCell(x, y);

                if (current != null) {
                    return current;
                }

                if (cellY > 0) {
                    currentCell = Grid.cells[cellX + 1][cellY - 1];
                    current = findAgentInCell(x, y);

                    if (current != null) {
                        return current;
                    }
                }

                if (cellY < (Grid.gridHeight - 1)) {
                    currentCell = Grid.cells[cellX + 1][cellY + 1];
                    current = findAgentInCell(x, y);

                    if (current != null) {
                        return current;
                    }
                }
            }
            
            if (cellY > 0) {
                currentCell = Grid.cells[cellX][cellY - 1];
                current = findAgentInCell(x, y);

                if (current != null) {
                    return current;
                }
            }
            
            if (cellY < (Grid.gridHeight - 1)) {
                currentCell = Grid.cells[cellX][cellY + 1];
                current = findAgentInCell(x, y);

                if (current != null) {
                    return current;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Searches only currentCell, which the caller has to set, with the same hit test as
     * findAgentNearby. Only the candidate's own radius counts.
     */
    public Boid findAgentInCell(int x, int y) {
        for (i = 0; i < currentCell.size; i++) {
            current = currentCell.nodes[i];
            radiusSum = current.radius << fixedShift;
            dx = current.posX - x;
            absDx = (dx < 0) ? -dx : dx;
            
            if (absDx < radiusSum) {
                dy = current.posY - y;
                absDy = (dy < 0) ? -dy : dy;
            
                if (absDy < radiusSum) {
                    tmpX = absDx >> fixedShift;
                    tmpY = absDy >> fixedShift;
                    distSq = (tmpX * tmpX) + (tmpY * tmpY);
                    radiusSqLimit = (current.radius * current.radius);

                    if (distSq < radiusSqLimit) {
                        return current;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Paint half of the agent cycle begun by prepareAll. Agents are painted in ascending order,
     * and objects past count are skipped.
     */
    public void finishAll() {
        Display.lastColourIndex = -1;
        
        for (index = 0; index < count; index++) {
            entities[index].paint();
        }
    }
    
    /**
     * Erase half of the agent cycle: sets the default colour once, then erases every live agent
     * before any update moves it.
     */
    public void prepareAll() {
        Display.graphics.setColor(Display.defaultColour);
        
        for (index = 0; index < count; index++) {
            entities[index].erase();
        }
    }
    
    /**
     * Calls update on each live agent, highest index first, after setting Boid.world to this
     * world.
     */
    public void collideAll() {
        Boid.world = this;
        
        for (index = count; --index >= 0;) {
            entities[index].update();
        }
    }
    
    /**
     * Paint half of the creature cycle begun by beginCreaturePaint, in ascending order over live
     * creatures.
     */
    public void endCreaturePaint() {
        Display.lastColourIndex = -1;
        
        for (index = 0; index < creatureCount; index++) {
            creatures[index].paint();
        }
    }
    
    /**
     * Calls update on each live creature, highest index first, with Boid.world set to this world.
     */
    public void updateCreatures() {
        Boid.world = this;
        
        for (index = creatureCount; --index >= 0;) {
            creatures[index].update();
        }
    }
    
    /**
     * Sets the default colour once, then erases each live creature before creature updates move
     * it.
     */
    public void beginCreaturePaint() {
        Display.graphics.setColor(Display.defaultColour);
        
        for (index = 0; index < creatureCount; index++) {
            creatures[index].erase();
        }
    }
    
    /**
     * Also sets agentSize, which feeds worldSize on the next rebuildGrid. Every Boid.images entry
     * up to angleSteps is cleared.
     */
    public void setAgentScale(byte size) {
        agentSize = size;
        
        // Only live agents, those below count, are re-initialised. No grid rebuild happens here.
        for (i = 0; i < count; i++) {
            entities[i].init(size, size);
        }
        
        for (i = 0; i < Boid.angleSteps; i++) {
            Boid.images[i] = null;
        }
    }
    
    /**
     * Also sets creatureSize, which feeds the next rebuildGrid.
     */
    public void setCreatureScale(byte size) {
        creatureSize = size;
        
        // Only live creatures are re-initialised, and Boid.image is cleared afterwards. No grid
        // rebuild happens here.
        for (index = 0; index < creatureCount; index++) {
            creatures[index].init(size, size);
        }
        
        Boid.image = null;
    }
    
    /**
     * Grows with spawn or shrinks with removeLastAgent until count equals agentCountTarget, then
     * rebuilds the grid. When the count already matches, nothing runs, the rebuild included.
     */
    public void matchAgentTarget() {
        if (agentCountTarget != count) {
            while (agentCountTarget > count) {
                spawn();
            }

            while (agentCountTarget < count) {
                removeLastAgent();
            }

            rebuildGrid();
        }
    }

    /**
     * Same as matchAgentTarget for creatures, using addCreature and removeLastCreature, followed
     * by a grid rebuild.
     */
    public void matchCreatureTarget() {
        if (creatureCountTarget != creatureCount) {
            while (creatureCountTarget > creatureCount) {
                addCreature();
            }

            while (creatureCountTarget < creatureCount) {
                removeLastCreature();
            }

            rebuildGrid();
        }
    }

    /**
     * Builds a new array one longer. Afterward grownCreatures and creatures refer to the same
     * array.
     */
    public void addCreature() {
        creatureCount++;
        grownCreatures = new CircleSprite[creatureCount];
        
        for (i = 0; i < (creatureCount - 1); i++) {
            grownCreatures[i] = creatures[i];
        }
        
        // From the second creature onward, the new one copies the colour and size of a randomly
        // chosen existing creature and is offset from it by random.nextInt(256) on each axis. With
        // fixedShift 8 that offset is under one whole unit. This reuses the shared counter i.
        if (creatureCount > 1) {
            // clone a random existing creature next to it
            i = random.nextInt(creatureCount - 1);
            normX = creatures[i].posX + random.nextInt(256);
            normY = creatures[i].posY + random.nextInt(256);

            grownCreatures[creatureCount - 1] = new CircleSprite(normX, normY, random.nextInt());
            grownCreatures[creatureCount - 1].colour = creatures[i].colour;
            grownCreatures[creatureCount - 1].setSize(creatures[i].size);
        } else {
            // The first creature goes to a random whole-unit canvas point shifted into fixed
            // point. Its colour and size are whatever the constructor gives it.
            normX = random.nextInt(ShoalsCanvas.width) << fixedShift;
            normY = random.nextInt(ShoalsCanvas.height) << fixedShift;
            grownCreatures[creatureCount - 1] = new CircleSprite(normX, normY, random.nextInt());
        }
        
        // creatures now refers to the new array.
        creatures = grownCreatures;
    }
    
    /**
     * Unlinks the last live agent and lowers count. The object stays in its slot past the new
     * count.
     */
    public void removeLastAgent() {
        if (count > 0) {
            links.removeLinksOf(entities[count - 1]);
            count--;
        }
    }
    
    /**
     * Identity search, agents first and then creatures. The first match is removed by swapping it
     * with the last live object, which changes the order. Returns false when the object is in
     * neither list. Overwrites i.
     */
    public boolean removeEntity(Boid agent) {
        for (i = 0; i < count; i++) {
            if (entities[i] == agent) {
                removeAt(i);
                return true;
            }
        }
        
        for (i = 0; i < creatureCount; i++) {
            if (creatures[i] == agent) {
                removeCreatureAt(i);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Erases and unlinks the agent, moves the last live agent into its slot and parks the removed
     * one just past the new count. Example: with count 5 and position 1, entities[1] takes
     * entities[4], count becomes 4, and entities[4] holds the removed agent. It leaves the grid
     * last.
     */
    public void removeAt(int position) {
        current = entities[position];
        current.erase();
        links.removeLinksOf(current);
        
        entities[position] = entities[count - 1];
        entities[--count] = current;
        current.removeFromGrid();
    }
    
    /**
     * Creature version of removeAt. It sets the default colour before erasing, then swaps with the
     * last live creature through spareCreature and takes the removed one off the grid.
     */
    public void removeCreatureAt(int position) {
        Display.graphics.setColor(Display.defaultColour);
        creatures[position].erase();
        links.removeLinksOf(creatures[position]);
        
        spareCreature = creatures[position];
        creatures[position] = creatures[creatureCount - 1];
        creatures[--creatureCount] = spareCreature;
        spareCreature.removeFromGrid();
    }
    
    /**
     * Only lowers creatureCount. Nothing else is called, and the object stays in the array past
     * the count.
     */
    public void removeLastCreature() {
        creatureCount--;
    }
    
    /**
     * Whole-unit distance: both offsets lose their fraction before squaring. Example: offsets of
     * 768 and 1024 become 3 and 4, 9 + 16 = 25, and the root is 5. Overwrites j, dx and distSq.
     */
    public int distance(Boid a, Boid b) {
        j = (a.posX - b.posX) >> fixedShift;
        dx = (a.posY - b.posY) >> fixedShift;
        distSq = (j * j) + (dx * dx);
        
        return MathUtil.sqrt(distSq);
    }
    
    /**
     * Returns the lowest-index agent with selection bit 0x80000 set. Creatures are never checked.
     */
    public Boid findSelectedAgent() {
        for (int n = 0; n < count; n++) {
            if ((entities[n].flags & 0x80000) != 0) {
                return entities[n];
            }
        }
        
        return null;
    }
    
    /**
     * Each selected agent is erased while still flagged and then loses the selection bit.
     */
    public void deselectAgents() {
        for (int n = 0; n < count; n++) {
            if ((entities[n].flags & 0x80000) != 0) {
                entities[n].erase();
                entities[n].flags &= ~0x80000;
            }
        }
    }
    
    /**
     * Uses a local n because removeEntity overwrites i. Removal swaps the last agent into slot n,
     * so n-- makes the loop test that slot again. count shrinks on each removal, so the loop still
     * ends.
     */
    public void deleteSelectedAgents() {
        for (int n = 0; n < count; n++) {
            current = entities[n];
            
            if ((current.flags & 0x80000) != 0) {
                Shoals.unlinkAll(current);
                removeEntity(current);
                n--;
            }
        }
    }
    
    /**
     * The char cast keeps the low 16 bits, so 0x12345 becomes 0x2345.
     */
    public void setSelectedColor(int colour) {
        for (int n = 0; n < count; n++) {
            current = entities[n];
            
            if ((current.flags & 0x80000) != 0) {
                current.colour = (char) colour;
                Display.refreshDisplay = true;
            }
        }
    }
    
    /**
     * Changes only the phase offset of selected agents. No refresh flag is set.
     */
    public void setSelectedPhase(byte phase) {
        for (int n = 0; n < count; n++) {
            current = entities[n];
            
            if ((current.flags & 0x80000) != 0) {
                current.phaseOffset = phase;
            }
        }
    }
    
    /**
     * Re-inits selected agents with size for both arguments. The cached images and the grid are
     * not touched.
     */
    public void setSelectedScale(byte size) {
        for (int n = 0; n < count; n++) {
            current = entities[n];
            
            if ((current.flags & 0x80000) != 0) {
                current.init(size, size);
                Display.refreshDisplay = true;
            }
        }
    }
    
    /**
     * Each selected agent's flags become (flags AND keep) XOR set, so set toggles bits rather than
     * forcing them. Example: flags 0x80003 with keep ~1 and set 3 give 0x80002, then 0x80001. If
     * keep lacks 0x80000, the agent leaves the selection.
     */
    public void maskSelectionFlags(int keep, int set) {
        for (int n = 0; n < count; n++) {
            current = entities[n];
            
            if ((current.flags & 0x80000) != 0) {
                current.flags = (current.flags & keep) ^ set;
            }
        }
    }
    
    /**
     * Moves selected agents by a fixed-point delta and zeroes their velocity. bounceOffWalls runs
     * before updateGridCell, so the grid sees the final position. Uses the shared field j as its
     * counter.
     */
    public void moveSelected(int deltaX, int deltaY) {
        for (j = 0; j < count; j++) {
            current = entities[j];
            
            if ((current.flags & 0x80000) != 0) {
                current.posX += deltaX;
                current.posY += deltaY;
                current.velX = 0;
                current.velY = 0;
                current.bounceOffWalls();
                current.updateGridCell();
            }
        }
    }
}
