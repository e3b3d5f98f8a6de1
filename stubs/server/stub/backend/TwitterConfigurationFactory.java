// Setting for twitter4j (outside code) beside the Twitter stand-in: each new client reads the twitter4j.* addresses again.
package stub.backend;

import java.util.Properties;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationFactory;
import twitter4j.conf.PropertyConfiguration;

/**
 * twitter4j keeps the configuration it first read for the whole process; named by the system property
 * twitter4j.configurationFactory, this factory reads the system properties for every TwitterFactory instead, so a
 * client follows the stand-in's current address (AppTestBase.pointAt).
 */
public final class TwitterConfigurationFactory implements ConfigurationFactory {
    @Override
    public Configuration getInstance() {
        return getInstance("/");
    }

    @Override
    public Configuration getInstance(String configTreePath) {
        Properties settings = new Properties();
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("twitter4j.")) settings.setProperty(key.substring(10), System.getProperty(key));
        return new PropertyConfiguration(settings, configTreePath);
    }

    @Override
    public void dispose() {
    }
}
