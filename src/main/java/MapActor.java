/**
 * Base for map objects that tests rectangles and 16-pixel tiles for collisions. The static helpers
 * map pixel coordinates to cells of TileMap's objects and overlayTiles grids. Each canMove method
 * probes two or three points beside the actor with isTileDifferent and allows the move only when
 * every probe lies inside the map on a tile other than the one passed in. The static scrollX,
 * scrollY and paused fields are shared by every instance.
 */
public abstract class MapActor {
	public static final int screenHeight = GameView.screenHeight;
	public static final int screenWidth = GameView.screenWidth;
	public static int scrollX;
	public static int scrollY;
	public static boolean paused = false;
	public GameView display;
	public int actState;
	public boolean active;

	public static boolean overlaps(int x, int y, int width, int height,
			int checkX, int checkY, int w, int h) {
		// Edges are inclusive, so touching rectangles count: x 0 with width 10 and checkX 10 with
		// w 5 gives 10 <= 10, which is true.
		if (checkX - x >= -w && checkX - x <= width && checkY - y >= -h
				&& checkY - y <= height)
			return true;
		return false;
	}

	// Tiles are 16 pixels square; points outside the map count as blocked.
	public static boolean isTileDifferent(int x, int y, int tileType) {
		// The negative checks come before dividing because Java integer division rounds toward
		// zero, so -1 / 16 would otherwise map to row or column 0.
		if (y < 0 || x < 0 || y / 16 >= TileMap.rows || x / 16 >= TileMap.columns)
			return false;
		if (tileType == TileMap.objects[y / 16][x / 16])
			return false;
		return true;
	}

	/**
	 * Reads overlayTiles, not objects, and x and y must lie inside the map. An empty array gives
	 * false.
	 */
	public static boolean isTileIn(int[] tiles, int x, int y) {
		for (int i = tiles.length - 1; i >= 0; i--) {
			if (tiles[i] == TileMap.overlayTiles[y / 16][x / 16])
				return true;
		}
		return false;
	}

	public final boolean canMoveUp(int playerX, int playerY, int playerW,
			int playerH, int currentTileIndex) {
		// Probes the left edge, middle and right edge 15 pixels above y minus playerH; e.g. x 32
		// and width 16 test x 32, 40 and 48.
		if (MapActor.isTileDifferent(playerX,
				playerY - playerH - 15, currentTileIndex)
				&& MapActor.isTileDifferent(playerX + playerW / 2, playerY
						- playerH - 15, currentTileIndex)
				&& MapActor.isTileDifferent(playerX + playerW, playerY
						- playerH - 15, currentTileIndex))
			return true;
		return false;
	}

	public final boolean canMoveDown(int playerX, int playerY, int playerW,
			int playerH, int currentTileIndex) {
		if (MapActor.isTileDifferent(playerX, playerY + playerH,
				currentTileIndex)
				&& MapActor.isTileDifferent(playerX + playerW / 2, playerY
						+ playerH, currentTileIndex)
				&& MapActor.isTileDifferent(playerX + playerW, playerY
						+ playerH, currentTileIndex))
			return true;
		return false;
	}

	public final boolean canMoveLeft(int playerX, int playerY, int playerW,
			int currentTileIndex) {
		// Only two probes, at y - 15 and at y, both at playerX - playerW.
		if (MapActor.isTileDifferent(playerX - playerW, playerY
				- 15, currentTileIndex)
				&& MapActor.isTileDifferent(playerX - playerW, playerY,
						currentTileIndex))
			return true;
		return false;
	}

	public final boolean canMoveRight(int playerX, int playerY, int playerW,
			int playerH, int currentTileIndex) {
		// The probe x adds playerH to playerX + playerW, at y - 15 and at y.
		if (MapActor.isTileDifferent(playerX + playerW + playerH, playerY
				- 15, currentTileIndex)
				&& MapActor.isTileDifferent(playerX + playerW + playerH,
						playerY, currentTileIndex))
			return true;
		return false;
	}
}
