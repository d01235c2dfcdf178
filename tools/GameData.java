import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the play data: "/game" (game sprites 0..13, the HUD font as sprite 14, sounds 20..32),
 * the worlds "/w0".."/w3", the levels "/l0" and "/l1" and "/bricks.s2". Plain placeholders:
 * one solid shape per frame. Sprite sizes are pixels; Game scales reference points to map units.
 */
final class GameData
{
	static final int PLAYER = 0xFFFF9020, ROBOT_1 = 0xFFE020E0, ROBOT_2 = 0xFF7A40FF, CRATE = 0xFF9A6A3A,
		BOMB = 0xFF141414, SHOES = 0xFF00E0FF, FILLER = 0xFF109090, DOOR = 0xFF7A2E1E, PARACHUTE = 0xFFF4F4F4;
	/** Game.BRICK_COLORS, then the fillers' colour (index BRICK_COLORS.length). */
	static final int[] BRICK_COLORS = { 0xFF0D58FF, 0xFFFF2600, 0xFFFFFF04, 0xFF5BEB00, 0xFF666666, FILLER };
	/** Per world: sky (the backdrop's pixel 0,0), hills, clouds, leaves, ground top, fill, pit floor, pit wall. */
	static final int[][] WORLD_COLORS = {
		{ 0xFFADB5EF, 0xFF7FB069, 0xFFFFFFFF, 0xFF2E8B2E, 0xFF4CA03C, 0xFF8B5A2B, 0xFF606060, 0xFF6E4520 },
		{ 0xFFEFFF4A, 0xFFD8B860, 0xFFFFFFF0, 0xFFE07010, 0xFFD8A850, 0xFFB07830, 0xFF707070, 0xFF8A5A20 },
		{ 0xFFFF736B, 0xFFA04040, 0xFFFFD8D0, 0xFFFFD020, 0xFF8A3A2A, 0xFF5A2A20, 0xFF404040, 0xFF3A1A10 },
		{ 0xFFF7EFBD, 0xFFC8D0E0, 0xFFFFFFFF, 0xFF906030, 0xFFF0F8FF, 0xFF9090A0, 0xFF505068, 0xFF6A6A80 } };
	/** Sound.play's resource for "/game" ids 20..32, in id order. */
	static final String[] SOUNDS = { "collapse", "explosion_1", "insertbrick", "grenadebounce", "filler", "pick", "electric", "crash",
		"explosion", "insertbrickcomplete", "achievement_01", "levelcomplete01", "gameover01" };

	static void make(File assets) throws IOException
	{
		Pak game = new Pak();
		byte[][] sprites = gameSprites();
		for (int id = 0; id < sprites.length; id++)
			game.add(5, id, sprites[id]);
		game.add(5, 14, MakeData.font(18, true, 0xFFFFFFFF));
		for (int i = 0; i < SOUNDS.length; i++)
			game.add(8, 20 + i, MakeData.sound(SOUNDS[i]));
		game.write(new File(assets, "game"));

		for (int w = 0; w < WORLD_COLORS.length; w++)
			world(WORLD_COLORS[w]).write(new File(assets, "w" + w));

		// Level 0: start on the left, the pit (columns 9..11, floor row 9) in the middle, the door right.
		level(new String[] {
			"....................",
			"....................",
			"....................",
			"....................",
			"....................",
			"....................",
			"....................",
			"TTTTTTTTT...TTTTTTTT",
			"########W...W#######",
			"########WBBBW#######",
			"########W###W#######",
			"########W###W#######",
			"####################" }, 3, 16).write(new File(assets, "l0"));
		// Level 1: a wider map with a step to jump on before the pit (columns 19..21).
		level(new String[] {
			"..............................",
			"..............................",
			"..............................",
			"..............................",
			"..............................",
			"..............................",
			"......TTTT....................",
			"TTTTTT####TTTTTTTTT...TTTTTTTT",
			"##################W...W#######",
			"##################WBBBW#######",
			"##################W###W#######",
			"##################W###W#######",
			"##############################" }, 2, 26).write(new File(assets, "l1"));

		// Brick frames: frame width + colour * 3 is a brick of that many 12 px cells, 13 px a row.
		// SceneBrickContainer paints a row 4 px above its cell, so the frames sit 4 px down (plus
		// a 1 px gap on top and right between neighbours).
		Spr bricks = new Spr(36, 17);
		for (int color : BRICK_COLORS)
			for (int width = 1; width <= 3; width++)
				bricks.frame(Spr.rect(width * 12 - 1, 12, color), 0, 5);
		MakeData.write(new File(assets, "bricks.s2"), bricks.bytes());
	}

	/** Sprites 0..13 of "/game" by Game.SPRITE_*. Anchors (reference point 0) are bottom centre. */
	static byte[][] gameSprites()
	{
		return new byte[][] {
			// 0 robots: sequence 0 robot 1 (takes bricks), 1 robot 2 (adds bricks), two frames each.
			new Spr(40, 36).frame(Spr.rect(40, 32, ROBOT_1), 0, 4).frame(Spr.rect(40, 28, ROBOT_1), 0, 8)
				.frame(Spr.shape(40, 32, ROBOT_2, 1), 0, 4).frame(Spr.shape(40, 28, ROBOT_2, 1), 0, 8)
				.sequence(4, 1, 2).sequence(4, 3, 4).refPoints(new int[][] { { 20, 36 } }).bytes(),
			// 1 player: frames point the way it faces; negative frames are painted mirrored.
			// Sequences: 0/1 walk, 2/3 stunned, 4/5 jump (right/left), 6 insert brick, 7 idle.
			// Reference points: 0 anchor, then where a carried item sits, per sequence + 1 (+ 2
			// when mirrored): 1/2 walk, 3/4 stunned, 5/6 jump, 7 insert brick, 8 idle.
			new Spr(28, 40).frame(Spr.shape(28, 40, PLAYER, 2)).frame(Spr.shape(28, 36, PLAYER, 2), 0, 4)
				.frame(Spr.shape(22, 40, PLAYER, 2), 3, 0).frame(Spr.shape(28, 40, PLAYER, 4))
				.frame(Spr.rect(28, 28, PLAYER), 0, 12).frame(Spr.rect(28, 40, PLAYER))
				.sequence(2, 1, 2).sequence(2, -1, -2).sequence(2, 4).sequence(2, -4).sequence(2, 3).sequence(2, -3)
				.sequence(2, 5).sequence(2, 6)
				.refPoints(new int[][] { { 14, 40 }, { 4, -40 }, { -4, -40 }, { 0, -40 }, { 0, -40 }, { 0, -40 }, { 0, -40 }, { 0, -28 }, { 0, -40 } })
				.bytes(),
			// 2 crate: frame 1 the crate (40 x 40, so Game's crate bricks come to 12 px), 2 shoes and
			// 3 trowel drawn on it, 4 and 5 the parachute drawn one crate height above.
			new Spr(40, 40).frame(Spr.rect(40, 40, CRATE)).frame(Spr.shape(28, 16, SHOES, 1), 6, 12)
				.frame(Spr.shape(24, 24, FILLER, 3), 8, 8).frame(Spr.shape(40, 24, PARACHUTE, 1), 0, 16)
				.frame(Spr.shape(36, 22, PARACHUTE, 1), 2, 18)
				.sequence(2, 1).sequence(2, 2, 3).sequence(2, 4, 4, 5, 5).refPoints(new int[][] { { 20, 40 } }).bytes(),
			// 3 timer icon of the HUD
			new Spr(20, 20).frame(Spr.shape(20, 20, 0xFF3060E0, 1)).bytes(),
			// 4 bomb
			new Spr(20, 20).frame(Spr.shape(20, 20, BOMB, 1)).refPoints(new int[][] { { 10, 20 } }).bytes(),
			// 5 stability meter: frame 1 empty, 2 full
			new Spr(12, 96).frame(Spr.rect(12, 96, 0xFF404040)).frame(Spr.rect(12, 96, 0xFFFF3020)).bytes(),
			// 6..12 particles: stars, smoke, spark, filler, smash, smoke 2, jump boost
			particles(16, 0xFFFFE040, 4, 16, 12, 8),
			particles(20, 0xFFB0B0B0, 1, 8, 12, 16, 20),
			particles(6, 0xFFFFB020, 0, 6),
			particles(8, FILLER, 0, 8, 6, 4),
			particles(24, 0xFF808080, 3, 24, 18, 12),
			particles(24, 0xFF606060, 1, 12, 18, 24),
			particles(12, SHOES, 1, 12, 8, 4),
			// 13 door
			new Spr(40, 72).frame(Spr.rect(40, 72, DOOR)).refPoints(new int[][] { { 20, 72 } }).bytes() };
	}

	/** Frames of the given sizes centred in a box x box sprite, and sequence 0 playing them in order. */
	static byte[] particles(int box, int argb, int kind, int... sizes)
	{
		Spr spr = new Spr(box, box);
		int[] order = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++)
		{
			spr.frame(Spr.shape(sizes[i], sizes[i], argb, kind), (box - sizes[i]) / 2, (box - sizes[i]) / 2);
			order[i] = i + 1;
		}
		return spr.sequence(1, order).bytes();
	}

	/** A world: 0 clouds, 1 leaves, 2 tiles (48 x 48), 3 the backdrop (its pixel 0,0: the back colour). */
	static Pak world(int[] c)
	{
		Spr clouds = new Spr(80, 28).frame(Spr.shape(80, 28, c[2], 1)).frame(Spr.shape(56, 20, c[2], 1)).frame(Spr.shape(40, 16, c[2], 1));
		// Leaf frames from tilted left to tilted right; the wind picks the frame.
		Spr leaves = new Spr(8, 8);
		int[][] leafSizes = { { 8, 3 }, { 7, 5 }, { 4, 8 }, { 7, 5 }, { 8, 3 } };
		for (int[] s : leafSizes)
			leaves.frame(Spr.shape(s[0], s[1], c[3], 1), (8 - s[0]) / 2, (8 - s[1]) / 2);
		leaves.sequence(1, 1, 2, 3, 4, 5);
		// Tiles: 1 ground top, 2 fill, 3 pit floor, 4 pit wall. Sequence 0 lists the collidable
		// tiles, sequence 1 the pit's bottom tile (Game.fixMapDepth).
		Spr tiles = new Spr(48, 48);
		for (int i = 4; i < 8; i++)
			tiles.frame(Spr.rect(48, 48, c[i]));
		tiles.sequence(1, 1, 2, 3, 4).sequence(1, 3);
		// Game puts the backdrop at the bottom of the half-speed background, mostly behind the
		// ground, so the hill is tall enough to show above it.
		Spr back = new Spr(240, 320).frame(MakeData.picture(240, 320, c[0], new int[][] { { 1, -60, 70, 360, 500, c[1] } }));
		return new Pak().add(5, 0, clouds.bytes()).add(5, 1, leaves.bytes()).add(5, 2, tiles.bytes()).add(5, 3, back.bytes());
	}

	/**
	 * A level package: id 0 the map (type 11), id 1 the items (type 12). Map rows use '.' for no
	 * tile, 'T', '#', 'B', 'W' for tiles 1..4; row 7 is the ground's top, and the pit is the three
	 * columns from the first 'B'. Item positions are in the file's units, 32 a tile.
	 */
	static Pak level(String[] rows, int playerColumn, int doorColumn) throws IOException
	{
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(map);
		d.writeShort(rows.length);
		d.writeShort(rows[0].length());
		for (String row : rows)
			for (char ch : row.toCharArray())
				d.writeByte(".T#BW".indexOf(ch));
		// The first bottom tile gives the pit's left column and its floor row.
		int floor = 0, pit = -1, ground = 7;
		while (pit < 0)
			pit = rows[++floor].indexOf('B');
		// type, subtype, x, y, id, and for the container its columns and rows. The container is
		// centred on the pit (3 tiles, 12 columns of 12 px); fixMapDepth puts it on the pit's floor.
		// The player stands just above the ground; the door stands on it (loadItems raises doors
		// by a tile) and is drawn over the player walking through it; the robots hover above the
		// pit's edges.
		int[][] items = {
			{ 0, 0, pit * 32 + 48, floor * 32, 0, 12, 24 },
			{ 1, 0, playerColumn * 32 + 16, ground * 32 - 1, 1, 0, 0 },
			{ 2, 0, doorColumn * 32 + 16, ground * 32 + 31, 2, 0, 0 },
			{ 1, 1, pit * 32 - 16, (ground - 3) * 32, 3, 0, 0 },
			{ 1, 2, pit * 32 + 112, (ground - 3) * 32, 4, 0, 0 } };
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		d = new DataOutputStream(list);
		d.writeShort(items.length);
		for (int[] item : items)
		{
			d.writeByte(item[0]);
			d.writeByte(item[1]);
			d.writeShort(item[2]);
			d.writeShort(item[3]);
			d.writeByte(item[4]);
			d.writeByte(item[5]);
			d.writeByte(item[6]);
		}
		return new Pak().add(11, 0, map.toByteArray()).add(12, 1, list.toByteArray());
	}
}
