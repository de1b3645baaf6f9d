package com.ca.cdd.plugins.containerized.utils;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic mechanism to perform retries on Callable-s (i.e. closures)
 */
public class InvokerWithRetries {

	private static Logger logger = LoggerFactory.getLogger(InvokerWithRetries.class);

	public interface ExceptionHandlingStrategy {
		boolean shallContinueTrying(final Exception e);
	}

	/**
	 * Invoke the callable - with 'numberRetries' retries, unless exception was thrown
	 * and it's probably not one that is worth retrying for
	 * (according to the provided {@link ExceptionHandlingStrategy})
	 *
	 * @param callable - what to try and call
	 * @param numberRetries - number of retries if exceptions were thrown (total tries = 1 + numberRetries)
	 * @param millisBetweenRetries - milliseconds to wait between tries
	 * @param description - description of the functionality in that callable being invoked
	 * @param exceptionHandlingStrategy - in need for case-specific treatment of exceptions such that some might not
	 *                                    worth retrying for
	 * @param <T> - type to be invoked with 'callable' (generic type)
	 * @return invocation results of callable if eventually managed to complete
	 *
	 * @throws Exception - in case it was thrown, or number of attempts to success has been exhausted
	 */
	public static <T> T invokeWithRetries(final Callable<T> callable, final int numberRetries, final long millisBetweenRetries, final String description, final ExceptionHandlingStrategy exceptionHandlingStrategy) throws Exception {
		int currentTry = 0;
		Exception lastException = null;

		// With numberRetries 2 there are at most 3 calls. The pause comes only before the second
		// and later calls. A negative count throws the first failure.
		while (true) {
			// The sleep is outside the try, so an InterruptedException ends retrying at once.
			if ((millisBetweenRetries>0)&&(currentTry>0)) Thread.sleep(millisBetweenRetries);
			try {
				return callable.call();
			} catch(final Exception e) {
				// A null strategy retries every exception.
				if ((exceptionHandlingStrategy==null)||(exceptionHandlingStrategy.shallContinueTrying(e))) {
					// The logged try number is zero-based and precedes the increment.
					logger.debug("Invocation: try='{}' of '{}'. '{}'" , currentTry , numberRetries , e.getMessage());
					lastException = e;
					currentTry++;
					if (currentTry > numberRetries) {
						logger.warn("Failed to invoke '{}' - throw the exception." , description);
						throw lastException;
					}
				} else {
					logger.error("Caught an exception during invocation of '{}' - no retry for it - throw it." , description ,
							e);
					throw e;
				}
			}
		}
	}

}
