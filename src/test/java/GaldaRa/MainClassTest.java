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
	@TempDir
	File dataFolder;
	Server server = mock(Server.class);
	ServerScheduler scheduler = new ServerScheduler();
	int tick = 0;
	PluginDescription description;
	MainClass plugin;
	PluginCommand<MainClass> vz;
	final List<String> broadcasts = new ArrayList<>();
	final Map<String, Integer> broadcastTicks = new HashMap<>();
	final Map<String, Player> players = new HashMap<>();
	final Map<Player, List<String>> messages = new HashMap<>();
	final Map<Player, List<Item>> items = new HashMap<>();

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
		HandlerList.unregisterAll((Plugin) plugin);
	}

	@BeforeEach
	void load() throws Exception
	{
		final Field instance = Server.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, server);
		when(server.getConfig(anyString(), any())).thenAnswer(inv -> inv.getArgument(1));
		when(server.getConfig()).thenReturn(new Config());
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getPluginManager()).thenReturn(new PluginManager(server, mock(SimpleCommandMap.class)));
		description = new PluginDescription(new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes(), StandardCharsets.UTF_8));
		when(server.getPlayer(anyString())).thenAnswer(inv -> players.get(inv.getArgument(0)));
		when(server.broadcastMessage(anyString())).thenAnswer(inv -> { broadcasts.add(inv.getArgument(0)); broadcastTicks.putIfAbsent(inv.getArgument(0), tick); return 0; });
		plugin = (MainClass) Class.forName(description.getMain()).asSubclass(PluginBase.class).getDeclaredConstructor().newInstance();
		plugin.init(mock(PluginLoader.class), server, description, dataFolder, new File("GaldaRa.jar"));
		plugin.setEnabled(true);
		vz = new PluginCommand<>("vz", plugin);
	}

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
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	void advance(final int ticks)
	{
		for (int i = 0; i < ticks; i++)
		{
			scheduler.mainThreadHeartbeat(++tick);
		}
	}

	void at(final Player admin, final double x, final double y, final double z)
	{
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
		advance(200);
	}

	Player vampire()
	{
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

	int coins(final Player p)
	{
		for (int i = 0; i < plugin.glist; i++)
		{
			if (plugin.gamerslist[i].equals(p.getName())) return plugin.moneys[i];
		}
		throw new AssertionError(p.getName() + " is not listed");
	}

	boolean hasItem(final Player p, final int id, final String customName)
	{
		return items.get(p).stream().anyMatch(it -> it.getId() == id && (customName == null || customName.equals(it.getCustomName())));
	}

	List<Integer> effects(final Player p)
	{
		final List<Integer> ids = new ArrayList<>();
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
		messages.get(p).clear();
		final PlayerInteractEvent event = new PlayerInteractEvent(p, Item.get(id), new Vector3(), BlockFace.UP);
		server.getPluginManager().callEvent(event);
		return event;
	}

	// Job 1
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
}
