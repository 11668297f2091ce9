/*
 * Runs a vampire-versus-survivors minigame on a Nukkit server from a single plugin class. Admins
 * stage spawn points and a player threshold with /vz, and create writes them to a labelled text
 * file under arenas. Joining loads that file into arenaText and records the player in parallel
 * name and coin arrays. When the threshold is met, chained delayed tasks count down, pick a
 * vampire, spawn everyone, and step through phases 1 to 5 while an income loop pays coins each
 * second. Death events pay bounties and can end the match early; both endings reset the shared
 * fields, and the block and interact handlers lock listed players and show the shop and balance.
 */
package GaldaRa;

import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.potion.Effect;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.block.BlockBreakEvent;
import cn.nukkit.event.block.BlockPlaceEvent;
import cn.nukkit.event.player.PlayerDeathEvent;
import cn.nukkit.event.player.PlayerInteractEvent;
import cn.nukkit.item.Item;
import cn.nukkit.math.Vector3;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.scheduler.TaskHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;

/**
 * Single-arena GaldaRa minigame. All match state lives in these fields, so only one game can run
 * at a time, whichever arena file was joined last.
 */
public class MainClass extends PluginBase implements Listener{
	/**
	 * Survivor spawn staged by /vz setspawn players as "x,y,z" from floored block coordinates. The
	 * string "null" means not set yet, and create refuses to write until pspawn, vspawn and lobby
	 * all differ from it.
	 */
	public String pspawn = "null";
	/**
	 * Vampire spawn, staged the same way by /vz setspawn vampire or vampires; create puts it back
	 * to "null" after a successful write.
	 */
	public String vspawn = "null";
	/**
	 * Lobby point staged by /vz setlobby and written as the lobby line that joinArena teleports
	 * each joining player to.
	 */
	public String lobby = "null";
	/**
	 * Player threshold written as the tostart line by create. setplayers only accepts values of 2
	 * or more, and create restores 5 after writing.
	 */
	public int tostart = 5;
	/**
	 * Players counted into the current match. It rises on each join, drops when a survivor dies,
	 * and is compared with the file's tostart to start the countdown; unlike glist it goes down
	 * during play.
	 */
	public int gamers1 = 0;
	/**
	 * Joined player names by slot. The slot index is shared with moneys, so gamerslist[i] and
	 * moneys[i] describe the same player; capacity is 64, and the resets fill every slot with an
	 * empty string.
	 */
	public String[] gamerslist = new String[64];
	/**
	 * Coin balance per slot: 50 on join, raised by the income loop and kill bounties, lowered by
	 * shop purchases. Slots hold null until a join or a reset writes them.
	 */
	public Integer[] moneys = new Integer[64];
	/**
	 * Number of used slots in gamerslist and moneys. It only grows during a match, since dead
	 * players keep their slot, and the player loops stop at it; zero means nobody is in the arena.
	 */
	int glist = 0;
	/**
	 * Set when the threshold is reached so /vz join turns players away until either match ending
	 * clears it.
	 */
	public boolean arena1close = false;
	/**
	 * Full text of the last joined arena file, every line ended by a newline; spawn points are
	 * parsed from it on demand, and "null" marks no arena loaded.
	 */
	public String arenaText = "null";
	/**
	 * Scratch holder for the items that the kits and the shop build with Item.fromString.
	 */
	public Item item;
	/**
	 * Match phase: 0 in the lobby and countdown, 1 to 5 while playing. It sets the per-second
	 * income and both bounties, and returning it to 0 stops the income loop.
	 */
	public int phase = 0;
	/**
	 * Slot index of the vampire. Everywhere else the vampire is recognised by comparing a name
	 * with gamerslist[vampire].
	 */
	public int vampire = 0;
	
	public Integer[] vampires = new Integer[64];
	public int vamplist = 0;
	
	/**
	 * Survivors still alive, set in broa6 and lowered by each survivor death; the vampires win
	 * when it reaches zero.
	 */
	public int survive = 0;
	/**
	 * The pending task of the phase chain, cancelled when the vampires win.
	 */
	public TaskHandler phaseTask;
	
	@Override
    public void onEnable() {
    	this.getServer().getPluginManager().registerEvents(this, this);
    	this.getDataFolder().mkdirs();
 		new File(this.getDataFolder(), "arenas/").mkdirs();
    }
	
	/**
	 * Cancels every block break by a listed player from the first join until the match reset,
	 * lobby wait included; players are matched by exact name.
	 */
	@EventHandler
	public void onBlockBreakEvent(final BlockBreakEvent event)
	{
		final String name = event.getPlayer().getName();
		if (glist != 0)
		{
			for (int i=0;i<glist;i++)
			{
				if (gamerslist[i].equals(name))
				{
					event.setCancelled(true);
				}
			}
		}
	}
	
	/**
	 * Handles a listed player's death during a match. The vampire is sent back to its spawn with
	 * effects and kit renewed while the other slots earn 10 × phase coins. A survivor is kicked,
	 * the counters drop, and the vampire earns 10 × (6 − phase) coins; deaths of players not in
	 * gamerslist pass through the loop with no effect.
	 */
	@EventHandler
	public void onPlayerDeathEvent(final PlayerDeathEvent event)
	{
		final String name = event.getEntity().getName();
		// Deaths count only during a match, not in the lobby or the countdown.
		if (phase == 0) return;
		
		for (int i=0;i<glist;i++)
		{
			if (gamerslist[i].equals(event.getEntity().getName()))
			{
				// The vampire is identified by name, so this branch runs for the slot whose name
				// equals gamerslist[vampire].
				if (gamerslist[i].equals(gamerslist[vampire]))
				{
					broadcast("Вампир "+name+" убит!");
					Effect neweffect;
					int x, y, z;
					String s1;
					
					// arenaText holds the line "vspawn: x,y,z". Splitting on the label and then on
					// the newline leaves "x,y,z", which is parsed below into integer block
					// coordinates.
					s1 = arenaText.split("vspawn: ")[1].split("\n")[0];
						
					x = Integer.parseInt(s1.split(",")[0]);
					y = Integer.parseInt(s1.split(",")[1]);
					z = Integer.parseInt(s1.split(",")[2]);
					final Vector3 vec = new Vector3(x,y,z);
					getServer().getPlayer(name).teleport(vec);
					
					neweffect = Effect.getEffect(Effect.SPEED);
					// Effect durations are in ticks: 108000 ticks at 20 per second is 90 minutes,
					// longer than the whole 18000-tick match, so the effects stay until an ending
					// removes them.
					neweffect.setDuration(108000);
			        neweffect.setAmplifier(2);
				    getServer().getPlayer(name).addEffect(neweffect);
				    
				    neweffect = Effect.getEffect(Effect.NIGHT_VISION);
					neweffect.setDuration(108000);
			        neweffect.setAmplifier(5);
				    getServer().getPlayer(name).addEffect(neweffect);
				    
				    // This is the same vampire kit as in broa6. The gold nugget opens the vampire
				    // shop list and the redstone shows the balance through onPlayerInteractEvent
				    // and onBlockPlaceEvent.
				    item = Item.fromString("268"); //Wood Sword
 			        item.setCount(1);
 			        
 			        getServer().getPlayer(name).getInventory().addItem(item.clone());
 			        
 			        item = Item.fromString("371"); //Gold Nugget Item
 			        item.setCount(1);
 			        item.setCustomName("Магазин");
 			        
 			        getServer().getPlayer(name).getInventory().addItem(item.clone());
 			        
 			        item = Item.fromString("331"); //Redstone Item
 			        item.setCount(1);
 			        item.setCustomName("Мои монеты");
 			        
 			        getServer().getPlayer(name).getInventory().addItem(item.clone());
					// The survivor bounty grows with the phase, from 10 coins in phase 1 to 50 in
					// phase 5. It is paid to every slot whose name differs from the vampire's, and
					// dead survivors' slots are included because slots are not freed mid-match.
					if (phase == 1)
					{
						broadcast("Все игроки получают 10 монет!");
						for (int j=0;j<glist;j++)
						{
							if (!gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 10;
						}
					}
					else if (phase == 2)
					{
						broadcast("Все игроки получают 20 монет!");
						for (int j=0;j<glist;j++)
						{
							if (!gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 20;
						}
					}
					else if (phase == 3)
					{
						broadcast("Все игроки получают 30 монет!");
						for (int j=0;j<glist;j++)
						{
							if (!gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 30;
						}
					}
					else if (phase == 4)
					{
						broadcast("Все игроки получают 40 монет!");
						for (int j=0;j<glist;j++)
						{
							if (!gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 40;
						}
					}
					else if (phase == 5)
					{
						broadcast("Все игроки получают 50 монет!");
						for (int j=0;j<glist;j++)
						{
							if (!gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 50;
						}
					}
				}
				else
				{
					// A dead survivor is removed from the server by kick. Their slot stays in
					// gamerslist, so later loops still visit it and getPlayer returns null for
					// that name.
					broadcast("Игрок "+name+" убит!");
					getServer().getPlayer(name).kick("Вы проиграли :(");
					survive--;
					gamers1--;
					// The vampire bounty shrinks with the phase, 10 × (6 − phase): 50 coins in
					// phase 1 down to 10 in phase 5, so a kill in phase 4 pays 20.
					if (phase == 1)
					{
						broadcast("Все вампиры получают 50 монет!");
						for (int j=0;j<glist;j++)
						{
							if (gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 50;
						}
					}
					else if (phase == 2)
					{
						broadcast("Все вампиры получают 40 монет!");
						for (int j=0;j<glist;j++)
						{
							if (gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 40;
						}
					}
					else if (phase == 3)
					{
						broadcast("Все вампиры получают 30 монет!");
						for (int j=0;j<glist;j++)
						{
							if (gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 30;
						}
					}
					else if (phase == 4)
					{
						broadcast("Все вампиры получают 20 монет!");
						for (int j=0;j<glist;j++)
						{
							if (gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 20;
						}
					}
					else if (phase == 5)
					{
						broadcast("Все вампиры получают 10 монет!");
						for (int j=0;j<glist;j++)
						{
							if (gamerslist[j].equals(gamerslist[vampire])) moneys[j] = moneys[j] + 10;
						}
					}
					// The vampire wins when survive reaches zero. survive was set to gamers1 − 1
					// when the match started, less the survivors who had left by then.
					if (survive <= 0)
					{
						endGameFinalVa();
					}
				}
			}
		}
	}
	
	/**
	 * Prefixes the message with the plugin tag and sends it to every online player, not only to
	 * those in the arena.
	 */
	public void broadcast(final String s)
	{
		getServer().broadcastMessage("[GaldaRa] "+s);
	}
	
	/**
	 * broa1 to broa5 form the start countdown. Each announces the remaining seconds and schedules
	 * the next after 20 ticks (one second), and broa5 leads into broa6; joinArena starts it 100
	 * ticks after the threshold, so broa6 runs 200 ticks, 10 seconds, after the last join.
	 */
	public void broa1()
	{
		broadcast("Игра начинается через 5 секунд.");
		getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				broa2();
			}
		}, 20);
	}
	
	/**
	 * Second countdown step, handing on to broa3 one second later.
	 */
	public void broa2()
	{
		broadcast("Игра начинается через 4 секунды.");
		getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				broa3();
			}
		}, 20);
	}
	
	/**
	 * Third countdown step, handing on to broa4 one second later.
	 */
	public void broa3()
	{
		broadcast("Игра начинается через 3 секунды.");
		getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				broa4();
			}
		}, 20);
	}
	
	/**
	 * Fourth countdown step, handing on to broa5 one second later.
	 */
	public void broa4()
	{
		broadcast("Игра начинается через 2 секунды.");
		getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				broa5();
			}
		}, 20);
	}
	
	/**
	 * Last countdown step; its task calls broa6, which starts the match.
	 */
	public void broa5()
	{
		broadcast("Игра начинается через 1 секунду.");
		getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				broa6();
			}
		}, 20);
	}
	
	/**
	 * Per-second income loop. It reschedules itself every 20 ticks until the match is over (phase
	 * back to 0).
	 */
	public void playersMoney()
	{
		// Each run schedules the next one instead of using a repeating task, so the loop needs no
		// handle and simply ends on the first run after phase returns to 0.
		getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				// Each non-vampire slot gains as many coins per second as the phase number. In
				// phase 3 the increment runs three times, so a survivor holding 50 coins has 53 a
				// second later.
				if (phase == 1)
				{
					for (int i=0;i<glist;i++)
					{
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
					}
				}
				else if (phase == 2)
				{
					for (int i=0;i<glist;i++)
					{
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
					}
				}
				else if (phase == 3)
				{
					for (int i=0;i<glist;i++)
					{
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
					}
				}
				else if (phase == 4)
				{
					for (int i=0;i<glist;i++)
					{
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
					}
				}
				else if (phase == 5)
				{
					for (int i=0;i<glist;i++)
					{
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
						if (!gamerslist[i].equals(gamerslist[vampire])) moneys[i]++;
					}
				}
				// Reschedules only while a match runs; once either ending sets phase to 0, the
				// chain stops.
				if (phase != 0) playersMoney();
			}
		}, 20);
	}
	
	/**
	 * phaseOne to phaseFour and endGame form the phase chain. Each schedules one delayed task and
	 * stores its handle in phaseTask, so endGameFinalVa can cancel whichever step is pending; the
	 * task raises phase, announces the new rates and schedules the next step. phaseOne waits 2400
	 * ticks (120 seconds) before switching to phase 2.
	 */
	public void phaseOne()
	{
		phaseTask = getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				phase = 2;
				broadcast("Фаза 2/5.");
				broadcast("Игроки получают 2 монеты/сек.");
				broadcast("Игроки получают 20 монет за убийство вампира.");
				broadcast("Вампиры получают 40 монет за убийство выжившего.");
				broadcast("Длительность фазы: 2 минуты.");
				phaseTwo();
			}
			}, 2400);
	}
	
	/**
	 * Waits 2400 ticks (120 seconds), then switches to phase 3 and hands on to phaseThree.
	 */
	public void phaseTwo()
	{
		phaseTask = getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				phase = 3;
				broadcast("Фаза 3/5.");
				broadcast("Игроки получают 3 монеты/сек.");
				broadcast("Игроки получают 30 монет за убийство вампира.");
				broadcast("Вампиры получают 30 монет за убийство выжившего.");
				broadcast("Длительность фазы: 3 минуты.");
				phaseThree();
			}
			}, 2400);
	}
	
	/**
	 * Waits 3600 ticks (180 seconds), then switches to phase 4 and hands on to phaseFour.
	 */
	public void phaseThree()
	{
		phaseTask = getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				phase = 4;
				broadcast("Фаза 4/5.");
				broadcast("Игроки получают 4 монеты/сек.");
				broadcast("Игроки получают 40 монет за убийство вампира.");
				broadcast("Вампиры получают 20 монет за убийство выжившего.");
				broadcast("Длительность фазы: 3 минуты.");
				phaseFour();
			}
			}, 3600);
	}
	
	/**
	 * Waits 3600 ticks (180 seconds), then switches to phase 5 and starts the final wait in
	 * endGame.
	 */
	public void phaseFour()
	{
		phaseTask = getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				phase = 5;
				broadcast("Фаза 5/5.");
				broadcast("Игроки получают 5 монет/сек.");
				broadcast("Игроки получают 50 монет за убийство вампира.");
				broadcast("Вампиры получают 10 монет за убийство выжившего.");
				broadcast("Длительность фазы: 5 минут.");
				endGame();
			}
			}, 3600);
	}
	
	/**
	 * Last link: after 6000 ticks (300 seconds) in phase 5 the survivors win. Counted from broa6,
	 * the chain totals 2400 + 2400 + 3600 + 3600 + 6000 = 18000 ticks, 15 minutes.
	 */
	public void endGame()
	{
		phaseTask = getServer().getScheduler().scheduleDelayedTask(new Runnable()
		{
			public void run()
			{
				endGameFinal();
			}
			}, 6000);
	}
	
	/**
	 * Survivor victory and full reset. It removes the match effects from listed players still
	 * online, then returns every shared field to its lobby value so /vz join works again; all 64
	 * slots are emptied, not just the first glist.
	 */
	public void endGameFinal()
	{
		for (int i=0;i<glist;i++)
		{
			Player p = getServer().getPlayer(gamerslist[i]);
			// kicked players are no longer online
			if (p == null) continue;
	        p.removeEffect(Effect.SPEED);
	        p.removeEffect(Effect.BLINDNESS);
	        p.removeEffect(Effect.NIGHT_VISION);
		}
		broadcast("Игра окончена. Победили выжившие!");
		// Setting phase to 0 here also stops the playersMoney loop on its next run.
		phase = 0;
		arena1close = false;
		vampire = 0;
		arenaText = "null";
		glist = 0;
		vamplist = 0;
		survive = 0;
		gamers1 = 0;
		for (int i=0;i<64;i++)
		{
			moneys[i] = 0;
			gamerslist[i] = "";
		}
	}
	
	/**
	 * Vampire victory. The pending phase task is cancelled, and the reset matches endGameFinal.
	 */
	public void endGameFinalVa()
	{
		// Cancelling the pending phase task keeps endGame from later announcing a survivor win for
		// a match that is already over.
		phaseTask.cancel();
		for (int i=0;i<glist;i++)
		{
			Player p = getServer().getPlayer(gamerslist[i]);
			// kicked players are no longer online
			if (p == null) continue;
	        p.removeEffect(Effect.SPEED);
	        p.removeEffect(Effect.BLINDNESS);
	        p.removeEffect(Effect.NIGHT_VISION);
		}
		broadcast("Игра окончена. Победили вампиры!");
		phase = 0;
		arena1close = false;
		vampire = 0;
		vamplist = 0;
		survive = 0;
		arenaText = "null";
		glist = 0;
		gamers1 = 0;
		for (int i=0;i<64;i++)
		{
			moneys[i] = 0;
			gamerslist[i] = "";
		}
	}
	
	/**
	 * Starts phase 1: it sets the survivor count, announces the rules, starts the phase chain and
	 * the income loop, then picks a vampire and sends each player to their spawn with effects and
	 * kit. Spawns are read from arenaText, so they come from the arena file joined last.
	 */
	public void broa6()
	{
		int x, y, z;
		String s1;
		Effect neweffect;
		// Every joined player except the one vampire counts as a survivor, until the spawn loop
		// below takes out those who left.
		survive = gamers1 - 1;
		phase = 1;
		broadcast("Фаза 1/5.");
		broadcast("Игроки получают 1 монету/сек.");
		broadcast("Игроки получают 10 монет за убийство вампира.");
		broadcast("Вампиры получают 50 монет за убийство выжившего.");
		broadcast("Длительность фазы: 2 минуты.");
		// gamers1 − 1 is announced as the survivor count, so 5 joined gives 4 players and 1
		// vampire, before absent players are taken out below.
		broadcast("На данный момент в игре "+(gamers1-1)+" игроков и 1 вампир.");
		phaseOne();
		playersMoney();
		// Random slot in [0, glist). The loop after it steps forward cyclically and stops after
		// glist steps; with glist 4, a pick of 3 whose player is offline moves on to 0.
		vampire = new Random().nextInt(glist);
		// A player who left during the countdown is passed over.
		for (int i=0;i<glist && getServer().getPlayer(gamerslist[vampire]) == null;i++) vampire = (vampire+1)%glist;
		getServer().getPlayer(gamerslist[vampire]).sendMessage("[GaldaRa] Вы - вампир!");
		s1 = arenaText.split("vspawn: ")[1].split("\n")[0];
						
		x = Integer.parseInt(s1.split(",")[0]);
		y = Integer.parseInt(s1.split(",")[1]);
		z = Integer.parseInt(s1.split(",")[2]);
		final Vector3 vec = new Vector3(x,y,z);
		getServer().getPlayer(gamerslist[vampire]).teleport(vec);
		
		// The vampire gets speed at amplifier 2 and night vision at amplifier 5 for the whole
		// match; survivors get blindness instead below.
		neweffect = Effect.getEffect(Effect.SPEED);
		neweffect.setDuration(108000);
        neweffect.setAmplifier(2);
	    getServer().getPlayer(gamerslist[vampire]).addEffect(neweffect);
	    
	    neweffect = Effect.getEffect(Effect.NIGHT_VISION);
		neweffect.setDuration(108000);
        neweffect.setAmplifier(5);
	    getServer().getPlayer(gamerslist[vampire]).addEffect(neweffect);
		
		item = Item.fromString("268"); //Wood Sword
        item.setCount(1);
        
        getServer().getPlayer(gamerslist[vampire]).getInventory().addItem(item.clone());
        
        item = Item.fromString("371"); //Gold Nugget Item
        item.setCount(1);
        item.setCustomName("Магазин");
        
        getServer().getPlayer(gamerslist[vampire]).getInventory().addItem(item.clone());
        
        item = Item.fromString("331"); //Redstone Item
        item.setCount(1);
        item.setCustomName("Мои монеты");
        
        getServer().getPlayer(gamerslist[vampire]).getInventory().addItem(item.clone());
				
		// Every other slot is a survivor; the pspawn line is parsed for each player the same way
		// as vspawn.
		for (int i=0;i<glist;i++)
		{
			if (!gamerslist[i].equals(gamerslist[vampire]))
			{
				// A survivor who left during the countdown is neither spawned nor counted.
				if (getServer().getPlayer(gamerslist[i]) == null)
				{
					survive--;
					continue;
				}
				getServer().getPlayer(gamerslist[i]).sendMessage("[GaldaRa] Вы - выживший!");
				s1 = arenaText.split("pspawn: ")[1].split("\n")[0];
						
				x = Integer.parseInt(s1.split(",")[0]);
				y = Integer.parseInt(s1.split(",")[1]);
				z = Integer.parseInt(s1.split(",")[2]);
				final Vector3 vec1 = new Vector3(x,y,z);
				getServer().getPlayer(gamerslist[i]).teleport(vec1);
				
				neweffect = Effect.getEffect(Effect.BLINDNESS);
				neweffect.setDuration(108000);
		        neweffect.setAmplifier(2);
			    getServer().getPlayer(gamerslist[i]).addEffect(neweffect);
			    
				item = Item.fromString("268"); //Wood Sword
		        item.setCount(1);
		        
		        getServer().getPlayer(gamerslist[i]).getInventory().addItem(item.clone());
		        
		        // The survivor kit uses an emerald and glowstone dust instead of the vampire's
		        // gold nugget and redstone, and onPlayerInteractEvent tells the two sides apart by
		        // these item ids to show the right shop list.
		        item = Item.fromString("388"); //Emerald Item
		        item.setCount(1);
		        item.setCustomName("Магазин");
		        
		        getServer().getPlayer(gamerslist[i]).getInventory().addItem(item.clone());
		        
		        item = Item.fromString("348"); //Glowstone Item
		        item.setCount(1);
		        item.setCustomName("Мои монеты");
		        
		        getServer().getPlayer(gamerslist[i]).getInventory().addItem(item.clone());
			}
		}
	}
	
	/**
	 * Every interaction by a listed player is cancelled, and the held item picks the reply. An
	 * emerald lists the survivor shop, a gold nugget the vampire shop, and glowstone dust or
	 * redstone the balance in moneys[i]; the prices shown here must match the checks in the shop
	 * branch of onCommand.
	 */
	@EventHandler
	public void onPlayerInteractEvent(final PlayerInteractEvent event)
	{
		final String name = event.getPlayer().getName();
		if (glist != 0)
		{
			for (int i=0;i<glist;i++)
			{
				if (gamerslist[i].equals(name))
				{
					event.setCancelled(true);
					
					if (event.getItem().getId() == Item.EMERALD)
					{
						event.getPlayer().sendMessage("[GaldaRa] Введите /vz shop <id> для покупки предмета");
						event.getPlayer().sendMessage("[GaldaRa] 1 - каменный меч. Стоимость: 50 монет");
						event.getPlayer().sendMessage("[GaldaRa] 2 - железный меч. Стоимость: 100 монет");
						event.getPlayer().sendMessage("[GaldaRa] 3 - алмазный меч. Стоимость: 200 монет");
						event.getPlayer().sendMessage("[GaldaRa] 4 - золотое яблоко. Стоимость: 50 монет");
						event.getPlayer().sendMessage("[GaldaRa] 5 - зачарованное золотое яблоко. Стоимость: 150 монет");
						event.getPlayer().sendMessage("[GaldaRa] 6 - комплект кожанной брони. Стоимость: 50 монет");
						event.getPlayer().sendMessage("[GaldaRa] 7 - комплект железной брони. Стоимость: 150 монет");
						event.getPlayer().sendMessage("[GaldaRa] 8 - комплект алмазной брони. Стоимость: 300 монет");
						event.getPlayer().sendMessage("[GaldaRa] 9 - эффект \"сила 1\". Стоимость: 300 монет");
					}
					else if (event.getItem().getId() == Item.GLOWSTONE_DUST)
					{
						event.getPlayer().sendMessage("[GaldaRa] У Вас "+moneys[i]+" монет.");
					}
					else if (event.getItem().getId() == Item.GOLD_NUGGET)
					{
						event.getPlayer().sendMessage("[GaldaRa] Введите /vz shop <id> для покупки предмета");
						event.getPlayer().sendMessage("[GaldaRa] 1 - каменный меч. Стоимость: 40 монет");
						event.getPlayer().sendMessage("[GaldaRa] 2 - железный меч. Стоимость: 70 монет");
						event.getPlayer().sendMessage("[GaldaRa] 3 - алмазный меч. Стоимость: 160 монет");
						event.getPlayer().sendMessage("[GaldaRa] 4 - эффект \"высокий прыжок 1\". Стоимость: 80 монет");
						event.getPlayer().sendMessage("[GaldaRa] 5 - эффект \"сопротивление 1\". Стоимость: 80 монет");
						event.getPlayer().sendMessage("[GaldaRa] 6 - эффект \"дополнительные жизни\". Стоимость: 130 монет");
					}
					else if (event.getItem().getId() == Item.REDSTONE)
					{
						event.getPlayer().sendMessage("[GaldaRa] У Вас "+moneys[i]+" монет.");
					}
				}
			}
		}
	}
	
	/**
	 * Cancels block placing for listed players. Placing redstone, the vampire's balance item, also
	 * reports that slot's coins.
	 */
	@EventHandler
	public void onBlockPlaceEvent(final BlockPlaceEvent event)
	{
		final String name = event.getPlayer().getName();
		if (glist != 0)
		{
			for (int i=0;i<glist;i++)
			{
				if (gamerslist[i].equals(name))
				{
					event.setCancelled(true);
					
					if (event.getItem().getId() == Item.REDSTONE)
					{
						event.getPlayer().sendMessage("[GaldaRa] У Вас "+moneys[i]+" монет.");
					}
				}
			}
		}
	}
	
	/**
	 * Resolves both paths to canonical form and compares them by path components. A name that uses
	 * .. to leave arenas is rejected, and a sibling folder such as arenas2 does not count as a
	 * prefix; any IOException while resolving counts as outside.
	 */
	private boolean inArenasFolder(final File file)
	{
		try {
			final File base = new File(this.getDataFolder(), "arenas").getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Loads an arena file into arenaText, sends the player to its lobby, and adds them to the match. The
	 * file format is the one create writes. Any exception, including a malformed file, ends the
	 * join with no message.
	 */
	public void joinArena(final String fname, final Player p)
	{
		try{
			// The command argument becomes the file name, so the containment check has to run
			// before anything is read.
			final File arenaFile = new File(this.getDataFolder(), "arenas/"+fname+".txt");
			if (!inArenasFolder(arenaFile)) return;
			final BufferedReader br = new BufferedReader(new FileReader(arenaFile));
			try {
  			    final StringBuilder sb = new StringBuilder();
  			    String line = br.readLine();
  			    
  			    while (line != null) {
  			        sb.append(line);
  			        sb.append("\n");
  			        line = br.readLine();
  			    }
  			    // Every line is re-ended with a newline, which the label parsing relies on to cut
  			    // each value at the line end.
  			    arenaText = sb.toString();
  			} finally {
  			    br.close();
  			    int x,y,z;
  			    String s1;
  			    // The threshold comes from the file's tostart line, not from the staged tostart
  			    // field.
  			    int tos = Integer.parseInt(arenaText.split("tostart: ")[1].split("\n")[0]);
  			    // gamers1 is raised before the announcement, so the remaining count is tos −
  			    // gamers1: with tos 5, the third join announces 2 more.
  			    gamers1++;
  			    
  			    // Lobby parsing splits the remaining text on commas and cuts the newline only from
  			    // the third part, which still carries the trailing "end." line.
  			    s1 = arenaText.split("lobby: ")[1];
  			        				
  			    x = Integer.parseInt(s1.split(",")[0]);
  			    y = Integer.parseInt(s1.split(",")[1]);
  			    z = Integer.parseInt(s1.split(",")[2].split("\n")[0]);
  			    final Vector3 vec = new Vector3(x,y,z);
  			    p.teleport(vec);
  			    
  			    getServer().broadcastMessage("[GaldaRa] Игрок "+p.getName()+" присоединился к арене "+fname+". До старта осталось подождать: "+(tos-gamers1)+" игроков.");
  			    
  			    // Clears the player's inventory on join; the kits handed out in broa6 are added to
  			    // it later.
  			    p.getInventory().clearAll();
  			    
  			    // The player takes the next free slot with 50 starting coins, and glist is raised
  			    // only after both arrays are written.
  			    gamerslist[glist] = p.getName();
  			    moneys[glist] = 50;
  			    
  			    glist++;
  			    
  			    // Reaching the threshold closes the arena to further joins and starts the
  			    // countdown 100 ticks (5 seconds) later through broa1.
  			    if (gamers1 >= tos)
  			    {
  			    	arena1close = true;
  			    	getServer().broadcastMessage("[GaldaRa] Игра начинается через 10 секунд.");
  			    	getServer().getScheduler().scheduleDelayedTask(new Runnable()
  					{
  						public void run()
  						{
  							broa1();
  						}
  					}, 100);
  			    }
  			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Handles /vz subcommands: setspawn, setplayers, setlobby, and create need galdara.admin, and
	 * join and shop need galdara.player.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		if (cmd.getName().equals("vz"))
		{
			// A subcommand without its argument gets the usage line from plugin.yml.
			if (args.length == 0 || (args.length == 1 && args[0].matches("setspawn|setplayers|create|join|shop"))) return false;
			// setspawn stores the sender's floored block position as "x,y,z" in vspawn or pspawn,
			// chosen by the second argument in singular or plural.
			if (args[0].equals("setspawn")) //Установка спавна
			{
				if (sender.hasPermission("galdara.admin"))
				{
					if (args[1].equals("vampires") || args[1].equals("vampire"))
					{
						vspawn = String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorX())+","+String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorY())+","+String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorZ());
					    sender.sendMessage("[GaldaRa] Точка спавна вампиров установлена!");
					}
					else if (args[1].equals("players") || args[1].equals("player"))
					{
						pspawn = String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorX())+","+String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorY())+","+String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorZ());
						sender.sendMessage("[GaldaRa] Точка спавна игроков установлена!");
					}
					else
					{
						sender.sendMessage("[GaldaRa] Неизвестный аргумент: "+args[1]+"!");
					}
				}
				else
				{
					sender.sendMessage("[GaldaRa] У Вас нет прав для выполнения данной команды!");
				}
			}
			else if (args[0].equals("setplayers"))
			{
				if (sender.hasPermission("galdara.admin"))
				{
					// The value only reaches an arena when create writes it; values below 2 are
					// refused with a message.
					if (Integer.parseInt(args[1]) >= 2)
					{
						tostart = Integer.parseInt(args[1]);
					    sender.sendMessage("[GaldaRa] Число игроков для начала игры: "+args[1]+"!");
					}
					else
					{
						sender.sendMessage("[GaldaRa] Число не может быть меньше 2!");
					}
				}
				else
				{
					sender.sendMessage("[GaldaRa] У вас нет прав для выполнения данной команды!");
				}
			}
			else if (args[0].equals("setlobby"))
			{
				if (sender.hasPermission("galdara.admin"))
				{
				    // setlobby takes no argument, which is why it is absent from the usage check
				    // above.
				    lobby = String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorX())+","+String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorY())+","+String.valueOf(getServer().getPlayer(sender.getName()).getLocation().getFloorZ());
					sender.sendMessage("[GaldaRa] Точка лобби установлена!");
				}
				else
				{
					sender.sendMessage("[GaldaRa] У вас нет прав для выполнения данной команды!");
				}
			}
			else if (args[0].equals("create")) //Создание арены
			{
				if (sender.hasPermission("galdara.admin"))
				{
					// create writes the staged points as the labelled lines that joinArena and
					// broa6 parse, ending with an "end." line, then clears the staging for the
					// next arena.
					if (!pspawn.equals("null") && !vspawn.equals("null") && !lobby.equals("null"))
					{
						final File arenaFile = new File(this.getDataFolder(), "arenas/"+args[1]+".txt");
						// The same containment check used by join keeps the written file inside
						// arenas.
						if (!inArenasFolder(arenaFile))
						{
							sender.sendMessage("[GaldaRa] Неизвестный аргумент: "+args[1]+"!");
							return true;
						}
						Writer f = null;

						try {
				        f = new BufferedWriter(new OutputStreamWriter(
				              new FileOutputStream(arenaFile), "utf-8"));
							f.write("tostart: "+String.valueOf(tostart)+"\n"+"vspawn: "+vspawn+"\n"+"pspawn: "+pspawn+"\n"+"lobby: "+lobby+"\n"+"end.");
							f.close();
						} catch (final IOException ex) {
				        	// A write failure ends the command with no message and keeps the
				        	// staged points for another try.
				        	return true;
				    	} finally {
				        	try {f.close(); } catch (Exception ex) {}
				    	}
						sender.sendMessage("[GaldaRa] Арена "+args[1]+" успешно создана!");
						// Staging is reset only after a successful write.
						pspawn = "null";
						vspawn = "null";
						lobby = "null";
						tostart = 5;
					}
					else
					{
						sender.sendMessage("[GaldaRa] Сначала установите точки спавна вампиров, игроков, а так же лобби!");
					}
				}
				else
				{
					sender.sendMessage("[GaldaRa] У вас нет прав для выполнения данной команды!");
				}
			}
			else if (args[0].equals("join")) //Вход на арену
			{
				if (sender.hasPermission("galdara.player"))
				{
					// join checks that the file exists and lies inside arenas, refuses while the
					// arena is closed, and refuses a name already in gamerslist; a sender without
					// galdara.player gets no reply.
					final File arenaFile = new File(this.getDataFolder(), "arenas/"+args[1]+".txt");
					if (arenaFile.exists() && inArenasFolder(arenaFile))
					{
						if (!arena1close)
						{
							for (int i=0;i<glist;i++)
							{
								if (gamerslist[i].equals(sender.getName()))
								{
									sender.sendMessage("[GaldaRa] Вы уже на арене!");
									return true;
								}
							}
							sender.sendMessage("[GaldaRa] Входим на арену "+args[1]+"...");
							joinArena(args[1], getServer().getPlayer(sender.getName()));
						}
						else
						{
							sender.sendMessage("[GaldaRa] Игра на арене уже идет. Пожалуйста, подождите.");
						}
					}
					else
					{
						sender.sendMessage("[GaldaRa] Арена "+args[1]+" не существует!");
					}
				}
			}
			else if (args[0].equals("shop"))
			{
				if (sender.hasPermission("galdara.player"))
				{
					// shop finds the sender's slot by name, and someone not in gamerslist gets no
					// reply. The vampire and the survivors have separate price lists that match
					// the lists in onPlayerInteractEvent.
					for (int i=0;i<glist;i++){
						if (gamerslist[i].equals(sender.getName())){
					if (gamerslist[i].equals(gamerslist[vampire]))
					{
						final String c = args[1];
						
						if (c.equals("1"))
						{
							// A purchase only happens when the balance covers the price, so the
							// shop never drives moneys below zero; an unknown or unaffordable id
							// does nothing and sends no message.
							if (moneys[i] >= 40)
							{
								moneys[i] = moneys[i]-40;
								sender.sendMessage("[GaldaRa] Вы купили каменный меч за 40 монет!");
								item = Item.fromString("272"); //Stone Sword
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("2"))
						{
							if (moneys[i] >= 70)
							{
								moneys[i] = moneys[i]-70;
								sender.sendMessage("[GaldaRa] Вы купили железный меч за 70 монет!");
								item = Item.fromString("267"); //Iron Sword
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("3"))
						{
							if (moneys[i] >= 160)
							{
								moneys[i] = moneys[i]-160;
								sender.sendMessage("[GaldaRa] Вы купили алмазный меч за 160 монет!");
								item = Item.fromString("276"); //Diamond Sword
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("4"))
						{
							if (moneys[i] >= 80)
							{
								moneys[i] = moneys[i]-80;
								sender.sendMessage("[GaldaRa] Вы высокий прыжок 1 за 80 монет!");
								// Shop effects last 108000 ticks (90 minutes) at the default
								// amplifier.
								Effect neweffect = Effect.getEffect(Effect.JUMP_BOOST);
								neweffect.setDuration(108000);
							    getServer().getPlayer(sender.getName()).addEffect(neweffect);
							}
						}
						if (c.equals("5"))
						{
							if (moneys[i] >= 80)
							{
								moneys[i] = moneys[i]-80;
								sender.sendMessage("[GaldaRa] Вы купили сопротивление 1 за 80 монет!");
								Effect neweffect = Effect.getEffect(Effect.RESISTANCE);
								neweffect.setDuration(108000);
							    getServer().getPlayer(sender.getName()).addEffect(neweffect);
							}
						}
						if (c.equals("6"))
						{
							if (moneys[i] >= 130)
							{
								moneys[i] = moneys[i]-130;
								sender.sendMessage("[GaldaRa] Вы купили дополнительные жизни за 130 монет!");
								Effect neweffect = Effect.getEffect(Effect.HEALTH_BOOST);
								neweffect.setDuration(108000);
							    getServer().getPlayer(sender.getName()).addEffect(neweffect);
							}
						}
					}
					else
					{
						final String c = args[1];
						
						if (c.equals("1"))
						{
							if (moneys[i] >= 50)
							{
								moneys[i] = moneys[i]-50;
								sender.sendMessage("[GaldaRa] Вы купили каменный меч за 50 монет!");
								item = Item.fromString("272"); //Stone Sword
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("2"))
						{
							if (moneys[i] >= 100)
							{
								moneys[i] = moneys[i]-100;
								sender.sendMessage("[GaldaRa] Вы купили железный меч за 100 монет!");
								item = Item.fromString("267"); //Iron Sword
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("3"))
						{
							if (moneys[i] >= 200)
							{
								moneys[i] = moneys[i]-200;
								sender.sendMessage("[GaldaRa] Вы купили алмазный меч за 200 монет!");
								item = Item.fromString("276"); //Diamond Sword
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("4"))
						{
							if (moneys[i] >= 50)
							{
								moneys[i] = moneys[i]-50;
								sender.sendMessage("[GaldaRa] Вы купили золотое яблоко за 50 монет!");
								item = Item.fromString("322"); //Golden Apple
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("5"))
						{
							if (moneys[i] >= 150)
							{
								moneys[i] = moneys[i]-150;
								sender.sendMessage("[GaldaRa] Вы купили зачарованное золотое яблоко за 150 монет!");
								item = Item.fromString("466"); //Enchanted Golden Apple
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("6"))
						{
							if (moneys[i] >= 50)
							{
								moneys[i] = moneys[i]-50;
								sender.sendMessage("[GaldaRa] Вы купили комплект кожанной брони за 50 монет!");
								// An armour set is four separate items added to the inventory one
								// after another.
								item = Item.fromString("298"); //Leather Cap
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("299"); //Leather Tunic
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("300"); //Leather Pants
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("301"); //Leather Boots
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("7"))
						{
							if (moneys[i] >= 150)
							{
								moneys[i] = moneys[i]-150;
								sender.sendMessage("[GaldaRa] Вы купили комплект железной брони за 150 монет!");
								item = Item.fromString("306"); //Iron Helmet
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("307"); //Iron Chestplate
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("308"); //Iron Leggings
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("309"); //Iron Boots
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("8"))
						{
							if (moneys[i] >= 300)
							{
								moneys[i] = moneys[i]-300;
								sender.sendMessage("[GaldaRa] Вы купили комплект алмазной брони за 300 монет!");
								item = Item.fromString("310"); //Diamond Helmet
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("311"); //Diamond Chestplate
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("312"); //Diamond Leggings
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							    item = Item.fromString("313"); //Diamond Boots
						        item.setCount(1);
							        
							    getServer().getPlayer(sender.getName()).getInventory().addItem(item.clone());
							}
						}
						if (c.equals("9"))
						{
							if (moneys[i] >= 300)
							{
								moneys[i] = moneys[i]-300;
								sender.sendMessage("[GaldaRa] Вы купили силу 1 за 300 монет!");
								Effect neweffect = Effect.getEffect(Effect.STRENGTH);
								neweffect.setDuration(108000);
							    getServer().getPlayer(sender.getName()).addEffect(neweffect);
							}
						}
					}
					}
					}
				}
			}
		}
		// Reports the command as handled in every case except the usage check above, which returns
		// false.
		return true;
	}
}
