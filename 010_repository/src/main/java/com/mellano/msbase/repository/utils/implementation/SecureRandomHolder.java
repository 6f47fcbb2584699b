package com.mellano.msbase.repository.utils.implementation;

import com.mellano.msbase.repository.utils.ISecureRandomHolder;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link ISecureRandomHolder} implementation, uses the "NativePRNGNonBlocking" {@link SecureRandom} algorithm
 * on non-Windows systems.
 *
 * If the appropriate {@link SecureRandom} algorithm implementation is not found (or not provided by the system),
 * the class constructor will create a {@link SecureRandom} instance with the default algorithm implementation (using the {@link SecureRandom#SecureRandom()} constructor).
 */
public class SecureRandomHolder implements ISecureRandomHolder {

    /**
     * The OS name.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    /**
     * The class logger.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The name of the {@link SecureRandom} algorithm implementation held by this {@link ISecureRandomHolder} implementation.
     */
    private static final String SECURE_RANDOM_ALGORITHM = "NativePRNGNonBlocking";

    /**
     * Whether the OS is Windows based
     * @return true if Windows based, false otherwise.
     */
    private boolean isWindows() {
    	// This is a plain substring test on the lowercased name, read once when the class loads.
    	return OS.contains("win");
    }
    /**
     * The held {@link SecureRandom} instance.
     */
    private final SecureRandom secureRandom;

    /**
     * This default constructor will look for the secure random algorithm named by the
     * {@link SecureRandomHolder#SECURE_RANDOM_ALGORITHM} constant. If not found,
     * the constructor creates a {@link SecureRandom} instance using the default algorithm
     * implementation (using the {@link SecureRandom#SecureRandom()} constructor).
     */
    public SecureRandomHolder() {
        SecureRandom sr;
        // The named algorithm is only attempted on non-Windows systems.
        if (isWindows()) {
            sr = new SecureRandom();
        } else {
            try {
                // The non-blocking variant does not stall waiting for entropy.
                sr = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                // SLF4J treats the trailing exception as the throwable and logs its stack trace;
                // the single placeholder takes only the name.
                logger.warn("The SecureRandom algorithm named '{}' is not available. " +
                        "Falling back to the default SecureRandom implementation.",SECURE_RANDOM_ALGORITHM,e);
                // Construction never fails because of the lookup; the exception is logged and not
                // rethrown.
                sr = new SecureRandom();
                //In case we encounter an exception obtaining the predefined secure random algorithm implementation
                // we just use the default secure random implementation.
            }
        }
        // Each path assigns sr exactly once, so the final field is always set.
        this.secureRandom = sr;
    }

    /**
     * Gets the case related {@link SecureRandom} instance.
     * @return an instance of a {@link SecureRandom}, according to the case:
     * <ol>
     *     <li>On Windows-based systems, the default {@link SecureRandom} will be selected.</li>
     *     <li>On other systems, the held {@link SecureRandom} instance is gotten by a call to {@link SecureRandom#getInstance(String algorithm)}
     *     with {@link SecureRandomHolder#SECURE_RANDOM_ALGORITHM} used as the {@code algorithm} parameter value.<br>
     *     In case such implementation is not found, the default {@link SecureRandom} will be used.</li>
     * </ol>
     */
    @Override
    public SecureRandom getSecureRandom() {
        // Every call returns the same instance, chosen once in the constructor.
        return secureRandom;
    }
}
