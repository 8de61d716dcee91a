/*
 * Checks the active actor list: verify walks the list from GameCanvas.firstActiveActor through
 * nextActive, reports a cycle with check, and stores the count. Failed checks only print and never
 * stop the game.
 */
package game;

/**
 * 角色池的调试检查：断言、活动角色计数与日志。
 */
public final class ActorDebug {

    /** 为真时输出角色池日志。 */
    public static boolean enabled = false;

    /** 活动链表中的角色数。 */
    public static int activeCount;

    private ActorDebug() {
    }

    /** 条件不成立时报告错误，游戏照常进行。 */
    public static void check(boolean condition, String message) {
        if (!condition) {
            log(message);
        }
    }

    /** 重数活动链表，检查其中没有环，并更新 activeCount。 */
    public static void verify() {
        int count = 0;
        // The count guard stops the walk after actors.length + 1 steps, so a cyclic list cannot
        // loop forever. With 10 actors and a cycle, the eleventh step reports the error and
        // activeCount becomes 11.
        for (int i = GameCanvas.firstActiveActor; i >= 0 && count <= GameCanvas.actors.length; i = GameCanvas.nextActive[i]) {
            check(++count <= GameCanvas.actors.length, "active actor list is broken");
        }
        activeCount = count;
        if (enabled) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }

    public static void log(String message) {
        System.out.println("ActorDebug:" + message);
    }
}
