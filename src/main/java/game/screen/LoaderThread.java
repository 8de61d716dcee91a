/*
 * Background worker that calls LoadingScreen.advanceStage until its stage reaches 100, sleeping
 * after each step so one step takes at least 15 ms. An exception is printed and ends the thread.
 */
package game.screen;

/**
 * 加载线程
 */
final class LoaderThread extends Thread {
    private final LoadingScreen owner;

    LoaderThread(LoadingScreen owner) {
        this.owner = owner;
    }
    public final void run() {
        try {
            // Stage is volatile in LoadingScreen, so this loop sees the value that advanceStage
            // writes.
            while (LoadingScreen.getStage(owner) < 100) {
                long l = System.currentTimeMillis();
                LoadingScreen.advanceStage(owner);
                l = System.currentTimeMillis() - l;
                // A step that took 4 ms is followed by an 11 ms sleep. A step of 15 ms or more
                // gets no sleep.
                if (l < 15L) {
                    Thread.sleep(15L - l);
                }
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
