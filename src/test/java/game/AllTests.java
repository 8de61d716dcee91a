package game;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet runs for the whole suite; the classes run in the order a player meets the game. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, MenuTest.class, LevelTest.class, HeroTest.class, BehaviourTest.class, ExitTest.class})
public class AllTests {
}
