/*
 * Loads one level's tile map from a binary resource, keeps it in static grids, and draws it in two
 * passes, and it also looks up per-level dialogue. The constructor reads Stringdate.map into start
 * and count tables, and laodStrings then uses those tables to pull one level's strings out of
 * Stringindex.map. loadMap reads two size bytes, the base and overlay layers, and then the object
 * layer. After that it stamps event marks, applies the stage 34-38 patch and sets stage 18's
 * cells, in that order. drawMap draws base and overlay tiles, steps tile animations and hands
 * event marks to effects. drawOverlay then redraws selected tiles and figures as a foreground
 * pass. The sizes and grids are static, so the static clearLevel methods change whichever map
 * loadMap read last.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The sizes, grids and dialogStatus are static, so every TileMap instance shares them, and the
 * most recent loadMap call replaces them for all instances.
 */
public final class TileMap
{

    /**
     * Used for all drawing: drawSpriteRegion for tiles and figures, drawTile for the stage 34-37
     * props, and drawTitleBanner for the stage 41 message.
     */
    public GameView canvas;
    // 地图的宽、高(图块数)
    public static int columns;
    public static int rows;
    /**
     * 在前景层重新绘制的覆盖图块
     */
    public int animTiles[] = {86, 89, 95, 98};
    /**
     * 地图上的物件与事件标记
     */
    public static int[][] objects;
    /**
     * 地图上的背景地形
     */
    public static int[][] baseTiles;
    /**
     * 地图上的覆盖地形
     */
    public static int[][] overlayTiles;
    /**
     * updateSwitchTile, showDialog and several drawing offsets use the literal 16 rather than
     * these two fields.
     */
    public int tileWidth = 16;
    public int tileHeight = 16;
    /**
     * Atlas columns in ResourceTable.mapTiles. For example, with 10 per row, id 23 gives index 22,
     * which is column 2 and row 2, so the source rectangle starts at (32, 32).
     */
    public static int tilesPerRow;
    /**
     * The view is 16 columns by 22 rows, one tile wider and two taller than the 240x320 screen.
     */
    public static int viewColumns = 16;
    /**
     * drawMap draws nothing when x > columns - viewColumns or y > rows - viewRows, so a map must
     * be at least 16 columns by 22 rows to be drawn at all.
     */
    public static int viewRows = 22;
    /**
     * 战斗对象
     */
    public UnitPool effects;
    /**
     * 各关卡对话在 Stringindex.map 中的起始序号与条数
     */
    public int stringStartDate[];
    public int stringCountDate[];
    /**
     * loadMap sets this before it tries to read, so it changes even if the load fails. patchLevel
     * and drawOverlay test it for maps 12 and 13.
     */
    public int mapId = 0;
    /**
     * 图块动画上次切换的时间,每400ms切换一次
     */
    public long oldTime;
    /**
     * showDialog leaves it alone while it is 0. From 1 it rises by one per frame up to 5, and at 5
     * the stage is marked cleared and the value returns to 0. Starting at 1, the banner shows for
     * four frames.
     */
    public static int dialogStatus = 0;

    /**
     * The map is empty until loadMap runs, so the grids stay null and drawMap or any clearLevel
     * call before then would dereference null.
     */
    public TileMap(GameView canvas, UnitPool effects)
    {
        // 未使用的坐标表
        int[] spareCols1 = {18, 24};
        int[] spareRows1 = {12, 28};
        int[] spareKinds1 = {1, 1};
        int[] spareCols2 = {7, 7, 7};
        int[] spareRows2 = {7, 8, 9};
        int[] spareKinds2 = {4, 4, 4};
        int[] spareCols3 = {26, 27, 28, 48, 48, 40};
        int[] spareRows3 = {19, 19, 19, 35, 36, 14};
        int[] spareKinds3 = {1, 1, 1, 3, 3, 1};
        int[] spareCols4 = {14, 14};
        int[] spareRows4 = {12, 13};
        int[] spareKinds4 = {2, 2};
        int[] spareCols5 = {13, 14, 13, 14};
        int[] spareRows5 = {13, 13, 14, 14};
        int[] spareCols6 = {13, 14};
        int[] spareRows6 = {2, 2};
        int[] spareCols7 = {2, 3};
        int[] spareRows7 = {13, 13};
        int[] spareCols8 = {11, 12, 13};
        int[] spareRows8 = {20, 20, 20};
        int[] spareCols9 = {5, 6};
        int[] spareRows9 = {1, 1};
        int[] spareCols10 = {10, 10};
        int[] spareRows10 = {12, 12};
        int[] spareCols11 = {10, 11};
        int[] spareRows11 = {1, 1};
        int[] spareCols12 = {14, 15};
        this.canvas = canvas;
        this.effects = effects;
        // rows and columns are zeroed here, and loadStringDates then puts the level count in
        // columns, which stays until loadMap replaces it.
        rows = 0;
        columns = 0;
        // Starting the clock here means the first tile swap in drawMap comes at least 400 ms after
        // construction.
        oldTime = System.currentTimeMillis();

        // laodStrings depends on the tables this fills. If the file is missing, both tables stay
        // null, laodStrings throws on stringStartDate[n], and the catch returns null.
        loadStringDates();
    }

    /**
     * 读取所有关卡的对话索引: 起始序号装入 stringStartDate, 对话条数装入 stringCountDate
     *
     * @return 总是返回 true
     */
    private boolean loadStringDates()
    {

        // If the resource is missing, the stream is null and the first readInt throws. The empty
        // catch swallows that, leaving both tables null and columns at 0.
        InputStream inputstream = getClass().getResourceAsStream("/res/data/Stringdate.map");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try
        {
            // The first int is the number of levels. It is kept in columns, which holds this
            // count until loadMap overwrites it.
            int readInt = datainputstream.readInt();
            {
                columns = readInt;
            }
            stringStartDate = null;
            stringCountDate = null;
            // Fixed at 28 slots. A count above 28 makes the first loop throw at index 28, and
            // after the catch the starts are partly filled and every count is 0.
            stringStartDate = new int[28];
            stringCountDate = new int[28];
            // File layout: the count, then count start ints, then count length ints. For example,
            // the ints 2, 0, 5, 5, 3 give starts {0, 5} and counts {5, 3}.
            for (int i = 0; i < columns; i++)
            {
                stringStartDate[i] = datainputstream.readInt();
            }

            for (int i = 0; i < columns; i++)
            {
                stringCountDate[i] = datainputstream.readInt();
            }
            inputstream.close();
        } catch (Exception ex)
        {
        }
        // Returns true even when the read failed, so the result says nothing about whether the
        // tables were filled.
        return true;
    }

    /**
     * 读取一个关卡的对话
     *
     * @param n 关卡index
     * @return 该关卡所有对话的string[]
     */
    public final String[] laodStrings(int n)
    {
        // Stays null when any failure happens before the array is allocated, so callers get null
        // for a missing file or a level index with no table entry.
        String[] strinTEsts = null;
        InputStream inputstream = getClass().getResourceAsStream("/res/data/Stringindex.map");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try
        {
            int startIndex = stringStartDate[n];
            int length = stringCountDate[n];
            strinTEsts = new String[length];
            // The file is a flat run of readUTF strings with no offsets, so earlier levels'
            // strings have to be read and discarded. With start 5 and count 3, it reads 8 strings
            // and keeps strings 5, 6 and 7 in slots 0, 1 and 2.
            for (int i = 0; i < startIndex + length; i++)
            {
                if (i >= startIndex)
                {
                    strinTEsts[i - startIndex] = datainputstream.readUTF();
                } else
                {
                    datainputstream.readUTF();
                }
            }
            inputstream.close();
        } catch (Exception ex)
        {
        }
        // If the file ends early, the EOFException is swallowed, and the returned array has null
        // slots from the point where reading stopped.
        return strinTEsts;
    }

    /**
     * 加载地图
     *
     * @param n 第n关加载
     * @return 总是返回 true
     */
    public final boolean loadMap(int n)
    {
        mapId = n;
        // Builds "/res/data/<n>.map", so n = 12 gives "/res/data/12.map".
        String mapPath = "/res/data/".concat(String.valueOf(new StringBuffer(String.valueOf(n)))).concat(".map");
        // Stages above 42 always read 20.map, whatever n is.
        if (LevelScreen.stageIndex > 42)
        {
            mapPath = "/res/data/20.map";
        }
        InputStream inputstream = getClass().getResourceAsStream(mapPath);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try
        {
            // Layout: one width byte, one height byte, then, for stages below 43, rows×columns
            // bytes of base tiles and then rows×columns bytes of overlay tiles. Then come
            // rows×columns object bytes, always in row-major order.
            int mwidth = datainputstream.readByte();
            columns = mwidth;
            mwidth = toUnsignedInt(datainputstream.readByte());
            rows = mwidth;

            // The old grids are dropped before reading. A failed read therefore leaves these
            // fields null instead of holding the previous map, because the new grids are assigned
            // only once their bytes are all read.
            objects = null;
            baseTiles = null;
            overlayTiles = null;

            int[][] newObjects = new int[rows][columns];

            // Stage 43 and above have no tile layers, so baseTiles and overlayTiles stay null.
            // drawMap and drawOverlay return early for those stages, so they never read them.
            if (LevelScreen.stageIndex < 43)
            {
                int[][] newBaseTiles = new int[rows][columns];
                int[][] newOverlayTiles = new int[rows][columns];
                for (int i = 0; i < rows; i++)
                {
                    for (int j = 0; j < columns; j++)
                    {
                        // readByte is signed, so a tile byte from 128 to 255 is stored as a
                        // negative id.
                        newBaseTiles[i][j] = datainputstream.readByte();
                    }

                }
                for (int i = 0; i < rows; i++)
                {
                    for (int j = 0; j < columns; j++)
                    {
                        newOverlayTiles[i][j] = datainputstream.readByte();

                    }

                }
                baseTiles = newBaseTiles;
                overlayTiles = newOverlayTiles;

            }
            for (int k = 0; k < rows; k++)
            {
                for (int l = 0; l < columns; l++)
                {
                    newObjects[k][l] = datainputstream.readByte();
                }

            }
            // The event marks, the patch and the column value are written after this assignment,
            // so they replace what the file put in those cells.
            objects = newObjects;
            // Event marks are chosen by LevelScreen.stageIndex, not by the map number n.
            loadEvent(LevelScreen.stageIndex);
            patchLevel();
            // This only acts on stage 18. It writes 3 into objects rows 7-9 of column 7, and
            // drawOverlay then redraws the overlay tile at those cells in the foreground pass.
            setColumnTiles(3);
            inputstream.close();
        } catch (Exception ex)
        {
        }
        // Returns true even when loading failed.
        return true;
    }

    /**
     * x and y are the map column and row at the view's top-left corner, and baseX and baseY are
     * that tile's screen position. Each visible cell goes through these steps in order: base tile,
     * overlay tile, event mark hand-off, animation swap, a second overlay draw (tall in scene 1),
     * and then the stage 26 figures.
     */
    public final void drawMap(int x, int y, int baseX, int baseY)
    {
        /*
         * 关卡大于42时不绘制地图
         */
        if (LevelScreen.stageIndex > 42)
        {
            return;
        }
        /*
         * 是否超出地图范围
         */
        if (x > columns - viewColumns)
        {
            return;
        }
        if (y > rows - viewRows)
        {
            return;
        }
        boolean mchanged = false;
        // mchanged is true on at most one call every 400 ms. Only cells inside the current view
        // are swapped on that call, so off-screen animated cells keep their old frame.
        if (System.currentTimeMillis() - oldTime > 400L)
        {
            oldTime = System.currentTimeMillis();
            mchanged = true;
        }
        int k = 0;
        for (int i = y; i < y + viewRows; i++, k++)
        {
            int l = 0;
            for (int j = x; j < x + viewColumns; j++, l++)
            {
                // Worked out before the zero check. Id 0 gives index -1, which yields column -1
                // and row 0, but the values are not used because nothing is drawn.
                int tileCol = (baseTiles[i][j] - 1) % tilesPerRow;
                int tileRow = (baseTiles[i][j] - 1) / tilesPerRow;
                if (baseTiles[i][j] != 0)
                {
                    canvas.drawSpriteRegion(baseX + tileWidth * l, baseY + tileHeight * k, tileWidth, tileHeight,
                            tileWidth * tileCol, tileHeight * tileRow, ResourceTable.mapTiles, true);
                }
                if (overlayTiles[i][j] != 0)
                {
                    tileCol = (overlayTiles[i][j] - 1) % tilesPerRow;
                    tileRow = (overlayTiles[i][j] - 1) / tilesPerRow;
                    // OVERLAY
                    canvas.drawSpriteRegion(baseX + tileWidth * l, baseY + tileHeight * k, tileWidth, tileHeight,
                            tileWidth * tileCol, tileHeight * tileRow, ResourceTable.mapTiles, true);
                }
                /*
                 * 事件标记交给 effects 处理后清除
                 */
                if (LevelScreen.stageIndex != 26 && objects[i][j] == 10)
                {
                    effects.attackTarget(baseX + tileWidth * l, baseY + tileHeight * k);
                    objects[i][j] = 0;
                }

                // Scene 0 swaps 53↔62 and 54↔63, and scene 2 swaps 9↔18 and 27↔36, in both cases
                // only on a tick. Scene 1 leaves base tiles alone. The cell has already been
                // drawn, so a swapped id shows on the next frame.
                switch (GameView.sceneIndex)
                {
                    case 0:
                        if (mchanged)
                        {

                            if (baseTiles[i][j] == 53)
                            {
                                baseTiles[i][j] = 62;
                            } else if (baseTiles[i][j] == 62)
                            {
                                baseTiles[i][j] = 53;
                            } else if (baseTiles[i][j] == 54)
                            {
                                baseTiles[i][j] = 63;
                            } else if (baseTiles[i][j] == 63)
                            {
                                baseTiles[i][j] = 54;
                            }

                        }
                        break;
                    case 1:
                        switch (baseTiles[i][j])
                        {
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (mchanged)
                        {
                            if (baseTiles[i][j] == 9)
                            {
                                baseTiles[i][j] = 18;
                            } else if (baseTiles[i][j] == 18)
                            {
                                baseTiles[i][j] = 9;
                            } else if (baseTiles[i][j] == 27)
                            {
                                baseTiles[i][j] = 36;
                            } else if (baseTiles[i][j] == 36)
                            {
                                baseTiles[i][j] = 27;
                            }
                        }
                        break;
                }
                // The overlay is drawn a second time after the switch above. In scene 1, ids 75-77
                // and 78-80 advance on every call, not only on a 400 ms tick, so they cycle once
                // per frame.
                if (overlayTiles[i][j] != 0)
                {
                    tileCol = (overlayTiles[i][j] - 1) % tilesPerRow;
                    tileRow = (overlayTiles[i][j] - 1) / tilesPerRow;
                    // OVERLAY
                    canvas.drawSpriteRegion(baseX + tileWidth * l, baseY + tileHeight * k, tileWidth, tileHeight,
                            tileWidth * tileCol, tileHeight * tileRow, ResourceTable.mapTiles, true);
                    if (GameView.sceneIndex == 1)
                    {
                        switch (overlayTiles[i][j])
                        {
                            case 75:
                                // Draws a region two tiles tall that starts one atlas row up
                                // (tileRow - 1) and one tile higher on screen. For example, a cell
                                // at screen y 48 draws from y 32 to 64.
                                canvas.drawSpriteRegion(baseX + tileWidth * l, (baseY + tileHeight * k) - 16, tileWidth,
                                        tileHeight * 2, tileWidth * tileCol, tileHeight * (tileRow - 1), ResourceTable.mapTiles, true);
                                overlayTiles[i][j] = 76;
                                break;

                            case 76:
                                canvas.drawSpriteRegion(baseX + tileWidth * l, (baseY + tileHeight * k) - 16, tileWidth,
                                        tileHeight * 2, tileWidth * tileCol, tileHeight * (tileRow - 1), ResourceTable.mapTiles, true);
                                overlayTiles[i][j] = 77;
                                break;

                            case 77:
                                canvas.drawSpriteRegion(baseX + tileWidth * l, (baseY + tileHeight * k) - 16, tileWidth,
                                        tileHeight * 2, tileWidth * tileCol, tileHeight * (tileRow - 1), ResourceTable.mapTiles, true);
                                overlayTiles[i][j] = 75;
                                break;

                            case 78:
                                canvas.drawSpriteRegion(baseX + tileWidth * l, (baseY + tileHeight * k) - 16, tileWidth,
                                        tileHeight * 2, tileWidth * tileCol, tileHeight * (tileRow - 1), ResourceTable.mapTiles, true);
                                overlayTiles[i][j] = 79;
                                break;

                            case 79:
                                canvas.drawSpriteRegion(baseX + tileWidth * l, (baseY + tileHeight * k) - 16, tileWidth,
                                        tileHeight * 2, tileWidth * tileCol, tileHeight * (tileRow - 1), ResourceTable.mapTiles, true);
                                overlayTiles[i][j] = 80;
                                break;

                            case 80:
                                canvas.drawSpriteRegion(baseX + tileWidth * l, (baseY + tileHeight * k) - 16, tileWidth,
                                        tileHeight * 2, tileWidth * tileCol, tileHeight * (tileRow - 1), ResourceTable.mapTiles, true);
                                overlayTiles[i][j] = 78;
                                break;
                        }
                    }
                }
                // On stage 26, a 10 draws npc1 (22×39) and a 9 draws npc0 (27×41). Each sprite's
                // bottom edge sits on the cell's top edge.
                if (LevelScreen.stageIndex == 26)
                {
                    if (objects[i][j] == 10)
                    {
                        canvas.drawSpriteRegion(baseX + tileWidth * l, baseY + tileHeight * k - 39, 22, 39, 44, 0, ResourceTable.npc1,
                                true);
                    } else if (objects[i][j] == 9)
                    {
                        canvas.drawSpriteRegion(baseX + tileWidth * l, baseY + tileHeight * k - 41, 27, 41, 0, 41, ResourceTable.npc0,
                                false);
                    }
                }
            }

        }
        // The stage 41 figure and message are drawn after the whole grid, so they appear above
        // every tile.
        switch (LevelScreen.stageIndex)
        {
            case 41:
                showDialog(x, baseX, y, baseY);
                break;
        }
    }

    /**
     * 第34-38关按关卡完成状态修补第12、13号地图的图块和物件
     */
    public final void patchLevel()
    {
        // Runs from loadMap after the objects are loaded. It also handles stage 38, while
        // drawOverlay only places figures for stages 34-37.
        if (LevelScreen.stageIndex < 34 || LevelScreen.stageIndex > 38)
        {
            return;
        }
        // stageCleared is indexed by stageIndex. A cleared stage gets overlay tiles in rows 0-2
        // (map 12) or rows 0-1 (map 13) and objects set to 22. An uncleared stage only sets
        // objects to 15.
        if (LevelScreen.stageCleared[LevelScreen.stageIndex])
        {
            if (mapId == 12)
            {
                overlayTiles[0][13] = 59;
                overlayTiles[1][13] = 69;
                overlayTiles[2][13] = 79;
                overlayTiles[0][14] = 60;
                overlayTiles[1][14] = 70;
                overlayTiles[2][14] = 80;
                objects[2][13] = 22;
                objects[2][14] = 22;
                objects[3][13] = 22;
                objects[3][14] = 22;
                objects[4][13] = 22;
                objects[4][14] = 22;
                return;
            } else if (mapId == 13)
            {
                overlayTiles[0][5] = 69;
                overlayTiles[1][5] = 79;
                overlayTiles[0][6] = 70;
                overlayTiles[1][6] = 80;
                objects[1][5] = 22;
                objects[1][6] = 22;
                objects[2][5] = 22;
                objects[2][6] = 22;
                objects[3][5] = 22;
                objects[3][6] = 22;
                return;
            }
        } else
        {
            if (mapId == 12)
            {
                objects[3][13] = 15;
                objects[3][14] = 15;
                objects[4][13] = 15;
                objects[4][14] = 15;
                return;
            } else if (mapId == 13)
            {
                objects[2][5] = 15;
                objects[2][6] = 15;
                objects[3][5] = 15;
                objects[3][6] = 15;
            }
        }
    }

    /**
     * Turns a signed byte into 0-255. For example, -1 becomes 255 and -128 becomes 128.
     */
    private static int toUnsignedInt(byte byte0)
    {
        int i = byte0;
        if (byte0 < 0)
        {
            i += 256;
        }
        return i;
    }
    /**
     * drawOverlay reads this at index stageIndex - 34, so only indices 0-3 are used. The prop
     * frame is 15 plus the offset, giving frame 19 for stage 34, 15 for 35, 18 for 36 and 17 for
     * 37.
     */
    public int levelOffByStage[] = {4, 0, 3, 2, 1};

    /**
     * 地图上所有的前景物体
     *
     * @param startX 起始列
     * @param startY 起始行
     * @param n 屏幕上的起始x坐标
     * @param n1 屏幕上的起始y坐标
     */
    public final void drawOverlay(int startX, int startY, int n, int n1)
    {
        /*
         * 关卡大于42时不绘制地图
         */
        if (LevelScreen.stageIndex > 42)
        {
            return;
        }
        // Unlike drawMap, this method does not check startX and startY against the map size, so it
        // expects the same in-range start that drawMap accepted.
        int k = 0;
        for (int i = startY; i < startY + viewRows; i++, k++)
        {
            int l = 0;
            for (int j = startX; j < startX + viewColumns; j++, l++)
            {
                /*
                 * 第34-37关在固定位置绘制人物
                 */
                if (LevelScreen.stageIndex >= 34 && LevelScreen.stageIndex < 38)
                {
                    if (mapId == 12)
                    {
                        if (i == 9 && j == 12)
                        {
                            // The figure is placed at map cell (column 12, row 9) on map 12,
                            // shifted 16 pixels down. On map 13 it is placed at cell (column 10,
                            // row 0) with no shift.
                            canvas.drawTile(n + tileWidth * l, (n1 + tileHeight * k) + 16, ResourceTable.props, null, ((15 + levelOffByStage[LevelScreen.stageIndex
                                    - 34]) + 0));
                        }
                    } else if (mapId == 13)
                    {
                        if (i == 0 && j == 10)
                        {
                            canvas.drawTile(n + tileWidth * l, n1 + tileHeight * k, ResourceTable.props, null,
                                    ((15 + levelOffByStage[LevelScreen.stageIndex - 34]) + 0));
                        }
                    }
                }
                /*
                 * 物件为2或3时把覆盖图块再画一次
                 */
                if (2 == objects[i][j] || 3 == objects[i][j])
                {
                    if (overlayTiles[i][j] != 0)
                    {
                        int k1 = (overlayTiles[i][j] - 1) % tilesPerRow;
                        int i2 = (overlayTiles[i][j] - 1) / tilesPerRow;
                        canvas.drawSpriteRegion(n + tileWidth * l, n1 + tileHeight * k, tileWidth, tileHeight,
                                tileWidth * k1, tileHeight * i2, ResourceTable.mapTiles, true);
                    }
                }
                if (LevelScreen.stageIndex == 26)
                {
                    // Draws npc2 (27×42), with its bottom edge on the cell's bottom edge, because
                    // (k+1)*16 - 26 - 16 is the cell bottom minus 42.
                    if (objects[i][j] == 11)
                    {
                        canvas.drawSpriteRegion(n + tileWidth * l, n1 + tileHeight * (k + 1) - 26 - 16, 27, 42, 0, 0, ResourceTable.npc2,
                                true);
                    }
                    // Called for every visible cell on every frame, but it only acts on the cell
                    // the player stands in.
                    updateSwitchTile(j, i);
                }

                if (GameView.sceneIndex == 0)
                {
                    // Redraws an overlay tile whose id is in animTiles, so those tiles cover
                    // whatever was drawn between drawMap and this pass.
                    for (int j1 = 0; j1 < 4; j1++)
                    {
                        if (animTiles[j1] != overlayTiles[i][j])
                        {
                            continue;
                        }
                        int k1 = (overlayTiles[i][j] - 1) % tilesPerRow;
                        int i2 = (overlayTiles[i][j] - 1) / tilesPerRow;
                        canvas.drawSpriteRegion(n + tileWidth * l, n1 + tileHeight * k, tileWidth, tileHeight,
                                tileWidth * k1, tileHeight * i2, ResourceTable.mapTiles, true);
                    }

                }
            }

        }

    }

    /**
     * 清除第10关的部分物件
     */
    public static void clearLevel10()
    {
        // Writes straight into the static objects grid, so it needs loadMap to have run for stage
        // 10 first. It zeroes row 3, columns 3-6, and cell (row 2, column 6).
        if (LevelScreen.stageIndex != 10)
        {
            return;
        } else
        {
            for (int i = 0; i < 4; i++)
            {
                objects[3][3 + i] = 0;
            }

            objects[2][6] = 0;
            return;
        }
    }

    /**
     * 清除32关的地形事件
     */
    public static void clearLevel32()
    {

        if (LevelScreen.stageIndex != 32)
        {
            return;
        }
        // Zeroes row 6, columns 2-5, and column 5, rows 3-5.
        for (int i = 0; i < 4; i++)
        {
            objects[6][2 + i] = 0;
        }

        for (int i = 0; i < 3; i++)
        {
            objects[3 + i][5] = 0;
        }
    }

    /**
     * 清除26关
     */
    public static void clearLevel26(int i)
    {
        if (LevelScreen.stageIndex != 26)
        {
            return;
        }
        // Case 0 zeroes rows 11-12, columns 26-29. Case 1 zeroes rows 34-37, columns 43-44. Any
        // other value changes nothing.
        switch (i)
        {
            case 0:
                for (int k = 0; k < 4; k++)
                {
                    objects[11][26 + k] = 0;
                }

                for (int l = 0; l < 4; l++)
                {
                    objects[12][26 + l] = 0;
                }

                return;

            case 1:
                for (int j = 0; j < 4; j++)
                {
                    objects[34 + j][43] = 0;
                }

                for (int i1 = 0; i1 < 4; i1++)
                {
                    objects[34 + i1][44] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 第26关: 踩到开关图块时切换第47列的覆盖图块
     */
    private static void updateSwitchTile(int x, int y)
    {
        if (LevelScreen.stageIndex != 26)
        {
            return;
        }
        // Only the cell under the player's feet is a switch he steps on.
        if (x != (PlayerCharacter.pixelX + PlayerCharacter.frameWidths[0] / 2) / 16 || y != (PlayerCharacter.pixelY - 5) / 16)
        {
            return;
        }
        // Standing on 89 sets rows 34-37 of column 47 to 90, 99, 108, 117. Standing on 90 sets
        // them to 89, 98, 107, 116. The method runs every frame, so the write repeats for as long
        // as the player stays on the switch.
        if (overlayTiles[y][x] == 89)
        {
            for (int i = 0; i < 4; i++)
            {
                overlayTiles[34 + i][47] = 90 + i * 9;
            }
            return;
        } else if (overlayTiles[y][x] == 90)
        {
            for (int i = 0; i < 4; i++)
            {
                overlayTiles[34 + i][47] = 89 + i * 9;
            }
            return;
        }
    }

	/**
	 * Stamps 10 into objects at each (row, column) pair that loadEventTiles chose, and writes
	 * nothing when no table applies. loadMap calls it after objects is assigned, so these marks
	 * replace file values, and drawMap later hands each mark to effects when it comes into view.
	 */
	private void loadEvent(int eventId){
		loadEventTiles(eventId);

		if(activeCols==null) {
			return;
		}
		for(int i=0; i<activeCols.length; ++i) {
			objects[activeRows[i]][activeCols[i]]=10;
		}
	}

	/**
	 * 清除第7关的部分覆盖图块和物件
	 */
	public static void clearLevel7(){
		if(LevelScreen.stageIndex==7){
			// Zeroes both the overlay tiles and the objects in rows 9-13, columns 13-14.
			for(int i=0; i<2; i++){
				for(int j=0; j<5; j++){
					overlayTiles[9+j][13+i]=0;
					objects[9+j][13+i]=0;
				}
			}
			for(int i=0; i<3; i++){
				objects[10+i][13]=0;
			}
			return;
		}
	}

	/**
	 * 第18关: 设置第7列第7-9行的物件值
	 */
	private static void setColumnTiles(int value){
		// Only stage 18 is affected. loadMap passes 3, which puts the three cells in column 7,
		// rows 7-9, into drawOverlay's redraw set.
		if(LevelScreen.stageIndex==18){
			for(int i=0; i<3; i++){
				objects[7+i][7]=value;
			}
			return;
		}
	}

	// encounter event list
	public int[] activeCols, activeRows;
	/**
	 * Each pair is index-aligned: entry i of a Cols table is a column, and entry i of the matching
	 * Rows table is its row. For example, event1 marks (column 5, row 10) and (column 8, row 10).
	 */
	public int[] event1Cols = new int[] {5, 8};
	public int[] event1Rows = new int[] {10, 10};
	public int[] event2Cols = new int[] {9, 6, 13};
	public int[] event2Rows = new int[] {4, 10, 7};
	public int[] event5Cols = new int[] {5, 13, 10 };
	public int[] event5Rows = new int[] {5, 4, 11 };
	public int[] event6Cols = new int[] {5, 3, 11 };
	public int[] event6Rows = new int[] {7, 15, 10 };
	public int[] event7Cols = new int[] {3, 9, 10 };
	public int[] event7Rows = new int[] {8, 6, 13 };
	public int[] event8Cols = new int[] {5, 11, 12 };
	public int[] event8Rows = new int[] {10, 11, 5 };
	public int[] event9Cols = new int[] {10, 6, 7};
	public int[] event9Rows = new int[] {8, 11, 16};
	public int[] event10Cols = new int[] {4};
	public int[] event10Rows = new int[] {5};
	public int[] event11Cols = new int[] {10, 6, 7};
	public int[] event11Rows = new int[] {8, 11, 16};
	public int[] event12Cols = new int[] {5, 11, 12 };
	public int[] event12Rows = new int[] {10, 11, 5 };
	public int[] event14Cols = new int[] {9, 6, 13};
	public int[] event14Rows = new int[] {4, 13, 7};
	public int[] event15Cols = new int[] {4, 8};
	public int[] event15Rows = new int[] {6, 10};
	public int[] event16Cols = new int[] {5, 13, 10 };
	public int[] event16Rows = new int[] {5, 4, 11 };
	public int[] event19Cols = new int[] {6, 12, 8};
	public int[] event19Rows = new int[] {8, 7, 16};
	public int[] event20Cols = new int[] {3, 12, 4 };
	public int[] event20Rows = new int[] {8, 5, 15 };
	public int[] event21Cols = new int[] {3, 12, 4 };
	public int[] event21Rows = new int[] {8, 5, 15 };
	public int[] event22Cols = new int[] {6, 13, 8};
	public int[] event22Rows = new int[] {8, 7, 16};
	public int[] event23Cols = new int[] {5, 8};
	public int[] event23Rows = new int[] {5, 14};
	public int[] event24Cols = new int[] {5, 11};
	public int[] event24Rows = new int[] {12, 6};
	public int[] event25Cols = new int[] {12};
	public int[] event25Rows = new int[] {6};
	public int[] event27Cols = new int[] {5, 3, 11 };
	public int[] event27Rows = new int[] {7, 15, 10 };
	public int[] event28Cols = new int[] {6, 12, 3 };
	public int[] event28Rows = new int[] {7, 9, 15 };
	public int[] event29Cols = new int[] {8, 13, 6 };
	public int[] event29Rows = new int[] {4, 7, 13 };
	public int[] event30Cols = new int[] {6, 9 };
	public int[] event30Rows = new int[] {7, 11 };
	public int[] event31Cols = new int[] {9, 6, 13};
	public int[] event31Rows = new int[] {4, 13, 7};
	public int[] event32Cols = new int[] {4};
	public int[] event32Rows = new int[] {7};
	public int[] event34Cols = new int[] {6, 12, 8};
	public int[] event34Rows = new int[] {8, 7, 16};
	public int[] event35Cols = new int[] {3, 12, 4 };
	public int[] event35Rows = new int[] {8, 5, 15 };
	public int[] event36Cols = new int[] {3, 12, 4 };
	public int[] event36Rows = new int[] {8, 5, 15 };
	public int[] event37Cols = new int[] {6, 12, 8};
	public int[] event37Rows = new int[] {8, 7, 16};
	public int[] event38Cols = new int[] {3, 12, 4 };
	public int[] event38Rows = new int[] {8, 5, 15 };
	public int[] event39Cols = new int[] {4, 11};
	public int[] event39Rows = new int[] {10, 5};
	public int[] event40Cols = new int[] {5, 8};
	public int[] event40Rows = new int[] {5, 14};
	public int[] event43Cols = new int[] {5, 10};
	public int[] event43Rows = new int[] {2, 13};
	/**
	 * Stages 10, 25 and 32 get marks only once Enemy.capsuleCaptured[0], [1] and [2] is true. Stage 26
	 * never gets marks here, so its 10s can come only from the map file. The tables are copied, so
	 * later changes to activeCols cannot alter the event tables.
	 */
	private void loadEventTiles(int eventLevel){
		// Reset first, so that a stage without a table leaves activeCols null and loadEvent writes
		// nothing, rather than reapplying the previous level's marks.
		activeCols=null;
		activeRows=null;
		int[] eventCols=null;
		int[] eventRows=null;
		// The default covers every stage without a case: 0, 3, 4, 13, 17, 18, 33, 41, 42 and
		// anything above 43.
		switch(eventLevel){
			default:
				eventCols=null;
				eventRows=null;
				break;
			case 1:
				eventCols=event1Cols;
				eventRows=event1Rows;
				break;
			case 2:
				eventCols=event2Cols;
				eventRows=event2Rows;
				break;
			case 5:
				eventCols=event5Cols;
				eventRows=event5Rows;
				break;
			case 6:
				eventCols=event6Cols;
				eventRows=event6Rows;
				break;
			case 7:
				eventCols=event7Cols;
				eventRows=event7Rows;
				break;
			case 8:
				eventCols=event8Cols;
				eventRows=event8Rows;
				break;
			case 9:
				eventCols=event9Cols;
				eventRows=event9Rows;
				break;
			case 10:
				eventCols=Enemy.capsuleCaptured[0] ? event10Cols : null;
				eventRows=Enemy.capsuleCaptured[0] ? event10Rows : null;
				break;
			case 11:
				eventCols=event11Cols;
				eventRows=event11Rows;
				break;
			case 12:
				eventCols=event12Cols;
				eventRows=event12Rows;
				break;
			case 14:
				eventCols=event14Cols;
				eventRows=event14Rows;
				break;
			case 15:
				eventCols=event15Cols;
				eventRows=event15Rows;
				break;
			case 16:
				eventCols=event16Cols;
				eventRows=event16Rows;
				break;
			case 19:
				eventCols=event19Cols;
				eventRows=event19Rows;
				break;
			case 20:
				eventCols=event20Cols;
				eventRows=event20Rows;
				break;
			case 21:
				eventCols=event21Cols;
				eventRows=event21Rows;
				break;
			case 22:
				eventCols=event22Cols;
				eventRows=event22Rows;
				break;
			case 23:
				eventCols=event23Cols;
				eventRows=event23Rows;
				break;
			case 24:
				eventCols=event24Cols;
				eventRows=event24Rows;
				break;
			case 25:
				eventCols=Enemy.capsuleCaptured[1] ? event25Cols : null;
				eventRows=Enemy.capsuleCaptured[1] ? event25Rows : null;
				break;
			case 26:
				eventCols=null;
				eventRows=null;
				break;
			case 27:
				eventCols=event27Cols;
				eventRows=event27Rows;
				break;
			case 28:
				eventCols=event28Cols;
				eventRows=event28Rows;
				break;
			case 29:
				eventCols=event29Cols;
				eventRows=event29Rows;
				break;
			case 30:
				eventCols=event30Cols;
				eventRows=event30Rows;
				break;
			case 31:
				eventCols=event31Cols;
				eventRows=event31Rows;
				break;
			case 32:
				eventCols=Enemy.capsuleCaptured[2] ? event32Cols : null;
				eventRows=Enemy.capsuleCaptured[2] ? event32Rows : null;
				break;
			case 34:
				eventCols=event34Cols;
				eventRows=event34Rows;
				break;
			case 35:
				eventCols=event35Cols;
				eventRows=event35Rows;
				break;
			case 36:
				eventCols=event36Cols;
				eventRows=event36Rows;
				break;
			case 37:
				eventCols=event37Cols;
				eventRows=event37Rows;
				break;
			case 38:
				eventCols=event38Cols;
				eventRows=event38Rows;
				break;
			case 39:
				eventCols=event39Cols;
				eventRows=event39Rows;
				break;
			case 40:
				eventCols=event40Cols;
				eventRows=event40Rows;
				break;
			case 43:
				eventCols=event43Cols;
				eventRows=event43Rows;
				break;
		}
		if(eventCols!=null){
			// Both copies are sized from the column table, so every Rows table must be exactly as
			// long as its Cols table, or arraycopy throws.
			activeCols=new int[eventCols.length];
			activeRows=new int[eventCols.length];
			System.arraycopy(eventCols, 0, activeCols, 0, eventCols.length);
			System.arraycopy(eventRows, 0, activeRows, 0, eventRows.length);
		}
	}

	/**
	 * Draws a figure tied to map cell (column 9, row 2) plus 64 pixels. With dstCol, dstRow, dstX
	 * and dstY all 0, it is drawn at (208, 18). Status 0 keeps drawing npc0, status 1-4 draws npc1
	 * with the banner and moves the status up, and status 5 marks the stage cleared and resets the
	 * status. Once the stage is cleared, nothing is drawn.
	 */
	private void showDialog(int dstCol, int dstX, int dstRow, int dstY){
		if(LevelScreen.stageCleared[LevelScreen.stageIndex]){
			return;
		}

		if(dialogStatus==0){
			canvas.drawSpriteRegion(dstX+(9-dstCol)*16+64, dstY+(2-dstRow)*16-30+16, 32, 30, 0, 0, ResourceTable.npc0, true);
		}else if(dialogStatus<5){
			++dialogStatus;
			canvas.drawSpriteRegion(dstX+(9-dstCol)*16+64, dstY+(2-dstRow)*16-38+16, 32, 38, 0, 0, ResourceTable.npc1, true);
			canvas.drawTitleBanner(40, ResourceTable.menuFrame,"你得到了 火灵剑");
		}else{
			LevelScreen.stageCleared[LevelScreen.stageIndex]=true;
			dialogStatus=0;
		}
	}
}
