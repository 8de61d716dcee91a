/*
 * Loads and restarts MIDI background music through one player. load reuses an open player with the
 * same name, or closes it and opens the new file, realizing and prefetching it. Any failure closes
 * the player, which leaves player null. play restarts from time 0, and every later call is a no-op
 * while player is null.
 */
package game.sound;

import game.GameCanvas;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐：经 MMAPI 打开 /bin/ 下的 MIDI 文件，GameCanvas 作为 PlayerListener 在播完时倒带。
 * 设备没有声音时游戏照常进行。
 */
public final class Sound {

    private static String loadedName;

    private static Player player;

    private Sound() {
    }

    /**
     * 打开音乐并预取，已打开的同名音乐不再重开。
     */
    public static void load(String name, int loops) {
        if (name.equals(loadedName) && player != null) {
            // A reopened name keeps its old loop count even if loops differs.
            return;
        }
        // The previous player is closed before the new one is created.
        stop();
        InputStream in = null;
        try {
            in = Sound.class.getResourceAsStream("/bin/" + name + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            if (player != null) {
                player.addPlayerListener(GameCanvas.instance);
                player.realize();
                player.setLoopCount(loops);
                player.prefetch();
                // loadedName is set only after prefetch succeeds, so a half-opened player is not
                // reused.
                loadedName = name;
            }
        } catch (Throwable e) {
            // 没有声音设备：不放音乐，放掉已打开的播放器与文件
            stop();
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e2) {
                // 已关闭
            }
        }
    }

    /**
     * 从头播放音乐，未打开时先打开。
     */
    public static void play(String name, int loops) {
        load(name, loops);
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // The player is stopped and rewound before start, so play always begins at the start.
            player.setMediaTime(0L);
            player.start();
        } catch (Throwable e) {
            stop();
        }
    }

    private static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
                // 已关闭
            }
        }
        player = null;
        // Clearing the name forces the next load to reopen the file.
        loadedName = null;
    }
}
