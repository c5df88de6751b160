package dalbelio.disciples;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator: starts the MIDlet headless at 240x320 and loads the
 * test class through the MIDlet's class loader, so that the test sees the running game's objects
 * and the game finds its resources as it does in the host.
 */
public class InHost extends BlockJUnit4ClassRunner {

    /**
     * These are the JUnit annotation classes read from the test class. Preprocessing is turned off
     * for them so the runner still recognises them when they come through the MIDlet's loader.
     */
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Before", "org.junit.BeforeClass",
        "org.junit.After", "org.junit.runner.RunWith", "org.junit.FixMethodOrder",
        "org.junit.runners.MethodSorters"};

    private static MIDletClassLoader loader;

    public InHost(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    /**
     * It is synchronized so that only one emulator and loader are ever started. Every test class
     * reuses them, so game state carries over from one class to the next.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                Headless.main(new String[] {"--resizableDevice", "240", "320", "dalbelio.disciples.Midlet"});
                loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
                for (int i = 0; i < SHARED.length; i++) {
                    loader.disableClassPreporcessing(SHARED[i]);
                }
                // This lets the MIDlet loader also find the test classes, which lie outside the
                // MIDlet's own path.
                loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
