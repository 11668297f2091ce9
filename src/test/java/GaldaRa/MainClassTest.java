/*
 * Drives GaldaRa's vampire-versus-survivors minigame end to end through its vz command and its
 * event listeners, with the plugin loaded as the server would load it. Each test gets a fresh
 * server mock, data folder and plugin from load, and unload unregisters that plugin's listeners
 * afterwards. Time moves only when advance feeds the real scheduler one heartbeat per tick, so
 * tick counts in assertions are game ticks, 1200 to a minute. Broadcasts, messages and added items
 * are captured in maps that the helpers read, while coins, the player list and the vampire index
 * are read straight from the plugin's fields.
 */
package GaldaRa;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.block.Block;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.command.SimpleCommandMap;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.block.BlockBreakEvent;
import cn.nukkit.event.block.BlockPlaceEvent;
import cn.nukkit.event.player.PlayerDeathEvent;
import cn.nukkit.event.player.PlayerInteractEvent;
import cn.nukkit.inventory.PlayerInventory;
import cn.nukkit.item.Item;
import cn.nukkit.level.Location;
import cn.nukkit.math.BlockFace;
import cn.nukkit.math.Vector3;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.plugin.PluginLoader;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.potion.Effect;
import cn.nukkit.potion.Potion;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.utils.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads GaldaRa from its built plugin.yml into a Mockito-mocked server with the server's real
 * scheduler, plugin manager, items and effects; players are mocks.
 */
class MainClassTest
{
	/**
	 * JUnit makes a new empty folder for each test, so arena files written by one test are never
	 * seen by another.
	 */
	@TempDir
	File dataFolder;
	Server server = mock(Server.class);
	/**
	 * A real scheduler that runs nothing until advance calls its heartbeat, which keeps the whole
	 * test on one thread.
	 */
	ServerScheduler scheduler = new ServerScheduler();
	/**
	 * Last tick passed to the scheduler; broadcasts are stamped with it, so it must only be
	 * changed through advance.
	 */
	int tick = 0;
	PluginDescription description;
	MainClass plugin;
	PluginCommand<MainClass> vz;
	final List<String> broadcasts = new ArrayList<>();
	/**
	 * Keeps only the first tick at which each text was broadcast, so a repeated countdown or phase
	 * notice does not move its stamp.
	 */
	final Map<String, Integer> broadcastTicks = new HashMap<>();
	/**
	 * Backs server.getPlayer; removing a name makes the server report that player as offline while
	 * the mock stays usable.
	 */
	final Map<String, Player> players = new HashMap<>();
	final Map<Player, List<String>> messages = new HashMap<>();
	final Map<Player, List<Item>> items = new HashMap<>();

	/**
	 * The block, item, potion and effect registries are static, so one initialisation serves every
	 * test and lets Item.get, Block.get and effect ids resolve.
	 */
	@BeforeAll
	static void registries()
	{
		Potion.init();
		Block.init();
		Item.init();
		Effect.init();
	}

	@AfterEach
	void unload()
	{
		// HandlerList is static and outlives each test, so without this the plugins of earlier
		// tests would keep receiving the events fired by later ones.
		HandlerList.unregisterAll((Plugin) plugin);
	}

	@BeforeEach
	void load() throws Exception
	{
		// Server.getInstance reads this static field; it is set before the plugin is created so
		// that any lookup made during init or enable finds the mock.
		final Field instance = Server.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, server);
		// Every keyed server setting asked for answers with the caller's own default.
		when(server.getConfig(anyString(), any())).thenAnswer(inv -> inv.getArgument(1));
		when(server.getConfig()).thenReturn(new Config());
		when(server.getScheduler()).thenReturn(scheduler);
		// A real plugin manager is used so that listeners the plugin registers on enable actually
		// receive the events that kill, use and the block tests fire.
		when(server.getPluginManager()).thenReturn(new PluginManager(server, mock(SimpleCommandMap.class)));
		// Reads the plugin.yml that the build puts on the test classpath, so the command,
		// permissions and main class under test are the shipped ones.
		description = new PluginDescription(new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes(), StandardCharsets.UTF_8));
		when(server.getPlayer(anyString())).thenAnswer(inv -> players.get(inv.getArgument(0)));
		// Broadcasts are recorded as text and tick; the returned count of recipients is not used
		// by the tests.
		when(server.broadcastMessage(anyString())).thenAnswer(inv -> { broadcasts.add(inv.getArgument(0)); broadcastTicks.putIfAbsent(inv.getArgument(0), tick); return 0; });
		plugin = (MainClass) Class.forName(description.getMain()).asSubclass(PluginBase.class).getDeclaredConstructor().newInstance();
		plugin.init(mock(PluginLoader.class), server, description, dataFolder, new File("GaldaRa.jar"));
		// Enabling runs the plugin's start-up, which loadsAsTheServerDoes checks by finding a
		// registered break listener and an arenas folder.
		plugin.setEnabled(true);
		// Commands are executed on this object directly rather than through the mocked command
		// map.
		vz = new PluginCommand<>("vz", plugin);
	}

	/**
	 * Creates a mocked player with an empty message log and item list; every player holds
	 * galdara.player, and only op players hold galdara.admin.
	 */
	Player player(final String name, final boolean op)
	{
		final Player p = mock(Player.class);
		final PlayerInventory inventory = mock(PlayerInventory.class);
		messages.put(p, new ArrayList<>());
		items.put(p, new ArrayList<>());
		when(p.getName()).thenReturn(name);
		when(p.getInventory()).thenReturn(inventory);
		when(p.hasPermission("galdara.player")).thenReturn(true);
		when(p.hasPermission("galdara.admin")).thenReturn(op);
		doAnswer(inv -> messages.get(p).add(inv.getArgument(0))).when(p).sendMessage(anyString());
		// addItem is varargs, so each passed item is recorded; the empty array returned means
		// nothing was left over.
		when(inventory.addItem(any())).thenAnswer(inv -> { for (Object o : inv.getArguments()) items.get(p).add((Item) o); return new Item[0]; });
		players.put(name, p);
		return p;
	}

	void command(final Player sender, final String... args)
	{
		vz.execute(sender, "vz", args);
	}

	/** Ticks between two broadcasts, each the first of its text. */
	int ticksBetween(final String first, final String second)
	{
		assertTrue(broadcastTicks.containsKey("[GaldaRa] " + second), second);
		return broadcastTicks.get("[GaldaRa] " + second) - broadcastTicks.get("[GaldaRa] " + first);
	}

	String last(final Player p)
	{
		final List<String> list = messages.get(p);
		// Null means the player has received nothing since the log was created or last cleared.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	void advance(final int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			// Pre-increment makes the first heartbeat tick 1, and each call runs every task due at
			// that tick.
			scheduler.mainThreadHeartbeat(++tick);
		}
	}

	void at(final Player admin, final double x, final double y, final double z)
	{
		// Restubbing replaces the earlier location, so each setspawn or setlobby uses the position
		// given just before it.
		when(admin.getLocation()).thenReturn(new Location(x, y, z));
	}

	/** Makes arena "a" for the given number of players: vspawn 10,64,-5, pspawn 20,65,7, lobby 0,70,0. */
	Player arena(final int tostart)
	{
		final Player admin = player("Admin", true);
		at(admin, 10.5, 64, -4.5);
		command(admin, "setspawn", "vampire");
		at(admin, 20, 65.9, 7.2);
		command(admin, "setspawn", "players");
		at(admin, 0, 70, 0);
		command(admin, "setlobby");
		command(admin, "setplayers", String.valueOf(tostart));
		command(admin, "create", "a");
		return admin;
	}

	/** Joins the named players to arena "a" and runs the countdown to the match start. */
	void match(final String... names)
	{
		for (String name : names)
		{
			command(players.containsKey(name) ? players.get(name) : player(name, false), "join", "a");
		}
		// 200 ticks span the countdown: 100 from the ten-second notice to the five-second one and
		// 20 for each of the five steps after it.
		advance(200);
	}

	Player vampire()
	{
		// plugin.vampire indexes gamerslist, whose first glist entries are the listed players.
		return players.get(plugin.gamerslist[plugin.vampire]);
	}

	List<Player> survivors()
	{
		final List<Player> list = new ArrayList<>();
		for (int i = 0; i < plugin.glist; i++)
		{
			if (i != plugin.vampire) list.add(players.get(plugin.gamerslist[i]));
		}
		return list;
	}

	/**
	 * moneys runs parallel to gamerslist, so a player's balance sits at the same index as their
	 * name.
	 */
	int coins(final Player p)
	{
		for (int i = 0; i < plugin.glist; i++)
		{
			if (plugin.gamerslist[i].equals(p.getName())) return plugin.moneys[i];
		}
		throw new AssertionError(p.getName() + " is not listed");
	}

	/**
	 * A null custom name matches an item with that id whatever it is called.
	 */
	boolean hasItem(final Player p, final int id, final String customName)
	{
		return items.get(p).stream().anyMatch(it -> it.getId() == id && (customName == null || customName.equals(it.getCustomName())));
	}

	List<Integer> effects(final Player p)
	{
		final List<Integer> ids = new ArrayList<>();
		// Reads every addEffect call the mock has ever recorded, in call order, so effects given
		// again after a respawn appear twice.
		mockingDetails(p).getInvocations().stream().filter(inv -> inv.getMethod().getName().equals("addEffect")).forEach(inv -> ids.add(((Effect) inv.getArgument(0)).getId()));
		return ids;
	}

	/** Coins the player earns at the next income run, which must come within a second. */
	int nextIncome(final Player p)
	{
		final int before = coins(p);
		for (int i = 0; i < 20 && coins(p) == before; i++)
		{
			advance(1);
		}
		return coins(p) - before;
	}

	void kill(final Player p)
	{
		server.getPluginManager().callEvent(new PlayerDeathEvent(p, new Item[0], "", 0));
	}

	PlayerInteractEvent use(final Player p, final int id)
	{
		// The log is cleared first so that only the response to this use remains in it.
		messages.get(p).clear();
		final PlayerInteractEvent event = new PlayerInteractEvent(p, Item.get(id), new Vector3(), BlockFace.UP);
		server.getPluginManager().callEvent(event);
		return event;
	}

	@Test
	void loadsAsTheServerDoes()
	{
		assertEquals(MainClass.class, plugin.getClass());
		assertTrue(description.getCommands().containsKey("vz"));
		final Map<String, String> defaults = new HashMap<>();
		description.getPermissions().forEach(perm -> defaults.put(perm.getName(), perm.getDefault()));
		assertEquals("op", defaults.get("galdara.admin"));
		assertEquals("true", defaults.get("galdara.player"));
		assertFalse(BlockBreakEvent.getHandlers().getRegisteredListeners(plugin).isEmpty());
		assertTrue(new File(dataFolder, "arenas").isDirectory());
	}

	@Test
	void setspawnStoresTheFlooredPositionOfEachSide()
	{
		final Player admin = player("Admin", true);
		at(admin, 10.7, 64.2, -4.5);
		command(admin, "setspawn", "vampires");
		// The plural vampires is accepted; the stored point is floored to 10,64,-5.
		assertEquals("[GaldaRa] Точка спавна вампиров установлена!", last(admin));
		at(admin, 1, 2, 3.9);
		command(admin, "setspawn", "player");
		assertEquals("10,64,-5", plugin.vspawn);
		assertEquals("1,2,3", plugin.pspawn);
		command(admin, "setspawn", "zombies");
		assertEquals("[GaldaRa] Неизвестный аргумент: zombies!", last(admin));
	}

	@Test
	void adminCommandsAreRefusedWithoutPermission()
	{
		final Player p = player("Steve", false);
		at(p, 1, 2, 3);
		command(p, "setspawn", "vampire");
		// The setspawn refusal spells its pronoun with a capital letter, while the other admin
		// commands use lower case, hence two expected texts.
		assertEquals("[GaldaRa] У Вас нет прав для выполнения данной команды!", last(p));
		command(p, "setplayers", "3");
		command(p, "setlobby");
		command(p, "create", "a");
		assertEquals("[GaldaRa] У вас нет прав для выполнения данной команды!", last(p));
		// One refusal per command, four in all, and none of the commands changes state.
		assertEquals(4, messages.get(p).size());
		// The string null marks an unset point, and 5 is the player count before any setplayers.
		assertEquals("null", plugin.vspawn);
		assertEquals("null", plugin.lobby);
		assertEquals(5, plugin.tostart);
		assertFalse(new File(dataFolder, "arenas/a.txt").exists());
	}

	@Test
	void setplayersTakesTwoOrMoreAndRefusesLess()
	{
		final Player admin = player("Admin", true);
		command(admin, "setplayers", "3");
		assertEquals("[GaldaRa] Число игроков для начала игры: 3!", last(admin));
		command(admin, "setplayers", "1");
		assertEquals("[GaldaRa] Число не может быть меньше 2!", last(admin));
		assertEquals(3, plugin.tostart);
	}

	@Test
	void setlobbyStoresThePosition()
	{
		final Player admin = player("Admin", true);
		at(admin, -0.5, 70, 12);
		command(admin, "setlobby");
		// Flooring goes toward negative infinity, so -0.5 becomes -1 rather than 0.
		assertEquals("-1,70,12", plugin.lobby);
		assertEquals("[GaldaRa] Точка лобби установлена!", last(admin));
	}

	@Test
	void createWritesTheArenaFileAndResetsThePendingPoints() throws Exception
	{
		final Player admin = arena(3);
		assertEquals("[GaldaRa] Арена a успешно создана!", last(admin));
		// The arena file lists tostart and the three points as key: value lines and ends with end.
		// after the last one.
		assertEquals("tostart: 3\nvspawn: 10,64,-5\npspawn: 20,65,7\nlobby: 0,70,0\nend.", Files.readString(new File(dataFolder, "arenas/a.txt").toPath()));
		assertEquals("null", plugin.pspawn);
		assertEquals("null", plugin.vspawn);
		assertEquals("null", plugin.lobby);
		// A successful create clears the pending points and player count, so the next arena must
		// set them all again.
		assertEquals(5, plugin.tostart);
	}

	@Test
	void createNeedsEveryPointAndANameInsideArenas()
	{
		final Player admin = player("Admin", true);
		at(admin, 1, 2, 3);
		command(admin, "setspawn", "vampire");
		command(admin, "setspawn", "players");
		command(admin, "create", "a");
		assertEquals("[GaldaRa] Сначала установите точки спавна вампиров, игроков, а так же лобби!", last(admin));
		command(admin, "setlobby");
		// A name that climbs out of the arenas folder is refused, and no file is written either
		// inside or outside it.
		command(admin, "create", "../x");
		assertEquals("[GaldaRa] Неизвестный аргумент: ../x!", last(admin));
		assertFalse(new File(dataFolder, "x.txt").exists());
		assertFalse(new File(dataFolder, "arenas/a.txt").exists());
	}

	@Test
	void joinSendsToTheLobbyAndListsThePlayer()
	{
		arena(3);
		final Player p = player("Steve", false);
		command(p, "join", "a");
		verify(p).teleport(new Vector3(0, 70, 0));
		verify(p.getInventory()).clearAll();
		assertEquals(50, coins(p));
		// The wait count is tostart minus listed players, 3 - 1 = 2.
		assertTrue(broadcasts.contains("[GaldaRa] Игрок Steve присоединился к арене a. До старта осталось подождать: 2 игроков."));
	}

	@Test
	void joinRefusesAnUnknownArenaASecondJoinAndARunningCountdown()
	{
		arena(2);
		final Player p = player("Steve", false);
		command(p, "join", "b");
		assertEquals("[GaldaRa] Арена b не существует!", last(p));
		command(p, "join", "a");
		command(p, "join", "a");
		assertEquals("[GaldaRa] Вы уже на арене!", last(p));
		assertEquals(1, plugin.glist);
		// With tostart 2, Alex's join fills the arena and starts the countdown, so Late is turned
		// away and glist stays at 2.
		command(player("Alex", false), "join", "a");
		final Player late = player("Late", false);
		command(late, "join", "a");
		assertEquals("[GaldaRa] Игра на арене уже идет. Пожалуйста, подождите.", last(late));
		assertEquals(2, plugin.glist);
	}

	@Test
	void countdownStartsTheMatchWithEachSidesSpawnEffectsAndKit()
	{
		arena(3);
		command(player("A", false), "join", "a");
		command(player("B", false), "join", "a");
		command(player("C", false), "join", "a");
		advance(200);
		final String[] countdown = {"10 секунд.", "5 секунд.", "4 секунды.", "3 секунды.", "2 секунды.", "1 секунду.", ""};
		for (int k = 1; k < countdown.length; k++)
		{
			// Each countdown notice is compared with the next one, and the last with the phase 1
			// notice; every gap may be off by one tick.
			final String next = k < 6 ? "Игра начинается через " + countdown[k] : "Фаза 1/5.";
			assertEquals(k == 1 ? 100 : 20, ticksBetween("Игра начинается через " + countdown[k - 1], next), 1);
		}
		final Player vampire = vampire();
		assertEquals("[GaldaRa] Вы - вампир!", last(vampire));
		verify(vampire).teleport(new Vector3(10, 64, -5));
		assertEquals(List.of(1, 16), effects(vampire));
		assertTrue(hasItem(vampire, 268, null) && hasItem(vampire, 371, "Магазин") && hasItem(vampire, 331, "Мои монеты"));
		assertEquals(2, survivors().size());
		for (Player survivor : survivors())
		{
			assertEquals("[GaldaRa] Вы - выживший!", last(survivor));
			verify(survivor).teleport(new Vector3(20, 65, 7));
			assertEquals(List.of(15), effects(survivor));
			assertTrue(hasItem(survivor, 268, null) && hasItem(survivor, 388, "Магазин") && hasItem(survivor, 348, "Мои монеты"));
		}
	}

	@Test
	void aPlayerWhoLeavesDuringTheCountdownIsLeftOutOfTheMatch()
	{
		arena(3);
		for (String name : new String[] {"A", "B", "C"}) command(player(name, false), "join", "a");
		// C still holds a list entry, but the server no longer finds C when the match starts, so
		// only A and B take sides.
		players.remove("C");
		advance(200);
		final Player vampire = vampire();
		assertTrue(hasItem(vampire, 371, "Магазин"));
		final Player survivor = players.get(vampire == players.get("A") ? "B" : "A");
		assertTrue(hasItem(survivor, 388, "Магазин"));
		// With C left out, killing the only survivor leaves none and ends the match for the
		// vampires.
		kill(survivor);
		assertTrue(broadcasts.contains("[GaldaRa] Игра окончена. Победили вампиры!"));
	}

	@Test
	void survivorsEarnThePhaseEachSecondAndWinAfterFifteenMinutes()
	{
		arena(2);
		match("V", "S");
		final Player vampire = vampire();
		final Player survivor = survivors().get(0);
		final String[] phases = {"Фаза 1/5.", "Фаза 2/5.", "Фаза 3/5.", "Фаза 4/5.", "Фаза 5/5."};
		final int[] minutes = {0, 2, 4, 7, 10};
		for (int k = 0; k < phases.length; k++)
		{
			// Moves to 10 ticks after each phase's start, for example 200 + 4 * 1200 + 10 = 5010
			// for phase 3, then expects the phase number as income per second.
			advance(200 + minutes[k] * 1200 + 10 - tick);
			assertEquals(minutes[k] * 1200, ticksBetween(phases[0], phases[k]), k);
			assertEquals(k + 1, nextIncome(survivor));
		}
		// Only survivors earn income; the vampire keeps the starting 50 coins throughout.
		assertEquals(50, coins(vampire));
		advance(200 + 15 * 1200 - tick);
		// Fifteen minutes after phase 1 is 18000 ticks, within five ticks, at which point the
		// survivors win and both sides' effects are removed.
		assertEquals(15 * 1200, ticksBetween(phases[0], "Игра окончена. Победили выжившие!"), 5);
		verify(vampire).removeEffect(16);
		verify(survivor).removeEffect(15);
		assertEquals(0, plugin.phase);
		assertFalse(plugin.arena1close);
		command(survivor, "join", "a");
		assertEquals("[GaldaRa] Входим на арену a...", last(survivor));
		// After the reset a new join lists the player again with a fresh 50 coins.
		assertEquals(50, coins(survivor));
	}

	@Test
	void anEndedMatchLeavesNoTimerBehind()
	{
		arena(2);
		match("V", "S");
		kill(survivors().get(0));
		assertTrue(broadcasts.contains("[GaldaRa] Игра окончена. Победили вампиры!"));
		broadcasts.clear();
		broadcastTicks.clear();
		match("V", "S");
		final Player survivor = survivors().get(0);
		final int before = coins(survivor);
		// The second match's phase 1 starts near tick 400; 380 more ticks give about 19 seconds of
		// income, and a second running timer would roughly double it.
		advance(380);
		assertEquals(20, coins(survivor) - before, 1);
		// Tick 18300 is about 100 ticks short of fifteen minutes from the second phase 1 but past
		// fifteen minutes from the first, so a survivors' win here could only come from a leftover
		// timer.
		advance(18300 - tick);
		assertEquals(2400, ticksBetween("Фаза 1/5.", "Фаза 2/5."), 1);
		assertEquals(1, broadcasts.stream().filter("[GaldaRa] Фаза 2/5."::equals).count());
		assertFalse(broadcasts.contains("[GaldaRa] Игра окончена. Победили выжившие!"));
		assertEquals(5, plugin.phase);
	}

	@Test
	void listedPlayersAreProtectedAndTheirItemsShowShopAndBalance()
	{
		arena(2);
		match("V", "S");
		final Player vampire = vampire();
		final Player survivor = survivors().get(0);
		final Block stone = Block.get(1);
		final BlockBreakEvent breaking = new BlockBreakEvent(survivor, stone, Item.get(0), new Item[0]);
		// A player who is not listed is ignored, so the stranger's break stays allowed.
		final BlockBreakEvent stranger = new BlockBreakEvent(player("Stranger", false), stone, Item.get(0), new Item[0]);
		final BlockPlaceEvent placing = new BlockPlaceEvent(vampire, stone, stone, stone, Item.get(331));
		messages.get(vampire).clear();
		server.getPluginManager().callEvent(breaking);
		server.getPluginManager().callEvent(stranger);
		server.getPluginManager().callEvent(placing);
		assertTrue(breaking.isCancelled());
		assertFalse(stranger.isCancelled());
		assertTrue(placing.isCancelled());
		assertEquals(List.of("[GaldaRa] У Вас 50 монет."), messages.get(vampire));
		assertTrue(use(survivor, 388).isCancelled());
		// Using the survivors' shop item cancels the use and lists ten lines, the second being
		// item 1 at 50 coins; the vampires' shop lists seven with item 1 at 40.
		assertEquals(10, messages.get(survivor).size());
		assertEquals("[GaldaRa] 1 - каменный меч. Стоимость: 50 монет", messages.get(survivor).get(1));
		use(vampire, 371);
		assertEquals(7, messages.get(vampire).size());
		assertEquals("[GaldaRa] 1 - каменный меч. Стоимость: 40 монет", messages.get(vampire).get(1));
		use(survivor, 348);
		assertEquals(List.of("[GaldaRa] У Вас 50 монет."), messages.get(survivor));
		use(vampire, 331);
		assertEquals(List.of("[GaldaRa] У Вас 50 монет."), messages.get(vampire));
	}

	@Test
	void shopSellsFromOwnSidesListAndDeductsThePrice()
	{
		arena(2);
		match("V", "S");
		final Player vampire = vampire();
		final Player survivor = survivors().get(0);
		command(vampire, "shop", "1");
		// 50 - 40 leaves 10 after the vampire buys item 1.
		assertEquals(10, coins(vampire));
		assertTrue(hasItem(vampire, 272, null));
		assertEquals("[GaldaRa] Вы купили каменный меч за 40 монет!", last(vampire));
		// Waits up to two minutes of ticks for the survivor's income to reach 150, the price of
		// item 5, which then leaves 0.
		for (int i = 0; i < 2400 && coins(survivor) < 150; i++)
		{
			advance(1);
		}
		command(survivor, "shop", "5");
		assertEquals(0, coins(survivor));
		assertTrue(hasItem(survivor, 466, null));
		assertEquals("[GaldaRa] Вы купили зачарованное золотое яблоко за 150 монет!", last(survivor));
	}

	@Test
	void aPurchaseTheBalanceDoesNotCoverDoesNothing()
	{
		arena(2);
		match("V", "S");
		final Player survivor = survivors().get(0);
		messages.get(survivor).clear();
		items.get(survivor).clear();
		// Item 2 costs more than the 50 coins held, so the purchase is dropped without a message
		// or an item.
		command(survivor, "shop", "2");
		assertEquals(50, coins(survivor));
		assertTrue(messages.get(survivor).isEmpty());
		assertTrue(items.get(survivor).isEmpty());
	}

	@Test
	void deathsRespawnTheVampireKickSurvivorsAndTheLastEndsWithTheVampiresWin()
	{
		arena(3);
		match("A", "B", "C");
		final Player vampire = vampire();
		final List<Player> survivors = survivors();
		kill(vampire);
		// The vampire's death respawns him: a second teleport to the vampire spawn, the two
		// effects again and the three kit items again, six in all.
		verify(vampire, times(2)).teleport(new Vector3(10, 64, -5));
		assertEquals(List.of(1, 16, 1, 16), effects(vampire));
		assertEquals(6, items.get(vampire).size());
		// In phase 1 each survivor earns 10 when the vampire dies, 50 to 60, while a survivor's
		// death kicks them and pays the vampire 50, 50 to 100.
		assertEquals(60, coins(survivors.get(0)));
		assertEquals(60, coins(survivors.get(1)));
		kill(survivors.get(0));
		verify(survivors.get(0)).kick("Вы проиграли :(");
		assertEquals(100, coins(vampire));
		assertFalse(broadcasts.contains("[GaldaRa] Игра окончена. Победили вампиры!"));
		kill(survivors.get(1));
		assertTrue(broadcasts.contains("[GaldaRa] Игра окончена. Победили вампиры!"));
		verify(vampire).removeEffect(1);
		assertEquals(0, plugin.phase);
		assertEquals(0, plugin.glist);
		assertFalse(plugin.arena1close);
	}

	@Test
	void aDeathInTheLobbyCountsForNothing()
	{
		arena(3);
		// Only two of the three needed players join, so no countdown runs and the death happens in
		// the lobby.
		match("A", "B");
		kill(players.get("B"));
		verify(players.get("B"), never()).kick(anyString());
		assertFalse(broadcasts.contains("[GaldaRa] Игра окончена. Победили вампиры!"));
		assertEquals(2, plugin.glist);
	}

	@Test
	void killRewardsFollowThePhase()
	{
		arena(3);
		match("A", "B", "C");
		final Player vampire = vampire();
		final Player survivor = survivors().get(0);
		// Moves to 10 ticks into phase 5, where the rewards are reversed from phase 1: 50 to each
		// survivor for the vampire's death and 10 to the vampire for a survivor's.
		advance(200 + 10 * 1200 + 10 - tick);
		assertEquals(5, plugin.phase);
		final int survivorCoins = coins(survivor);
		final int vampireCoins = coins(vampire);
		kill(vampire);
		assertEquals(survivorCoins + 50, coins(survivor));
		kill(survivor);
		assertEquals(vampireCoins + 10, coins(vampire));
	}
}
