/*
 * Maps a screen id to a new Screen instance for the ids that have their own class. Every other id
 * falls back to the GameCanvas singleton, which also acts as a Screen. Each call allocates a new
 * object, so the caller owns it and must call load before use.
 */
package game.screen;

import game.GameCanvas;

public final class ScreenFactory {

    /**
     * 创建屏幕
     */
    public static Screen createScreen(byte screenId) {
        Screen screen = null;
        switch (screenId) {
            case 0:
                screen = new SplashState();
                break;

            case 2:
                screen = new MainMenuScreen();
                break;

            case 24:
                screen = new BestScoreState();
                break;

            case 32:
                screen = new LanguageSelectScreen();
                break;

            case 3:
                screen = new LoadingScreen();
                break;

            case 6:
                screen = new VictoryScreen();
                break;

            case 8:
                screen = new ExitScreen();
                break;

            case 25:
                screen = new ScoreScreen();
                break;

            case 31:
                screen = new LevelSelectState();
                break;

            case 9:
                screen = new HelpScreen();
                break;
            case 10:
                screen = new AboutState();
                break;

            // Ids without a case, such as 21, return GameCanvas.instance. They return null if no
            // canvas instance exists yet.
            default:
                if (GameCanvas.instance != null) {
                    screen = GameCanvas.instance;
                }
                break;
        }
        return screen;
    }
}
