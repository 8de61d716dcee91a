/*
 * Copies the debug mode setting into ActorDebug before game data loads.
 */
package game;

/**
 * 启动时的全局设置，GameCanvas 加载数据之前调用。
 */
public final class Bootstrap {

    private Bootstrap() {
    }

    /** 调试模式打开角色池日志。 */
    public static void init() {
        ActorDebug.enabled = GameCanvas.debugMode;
    }
}
