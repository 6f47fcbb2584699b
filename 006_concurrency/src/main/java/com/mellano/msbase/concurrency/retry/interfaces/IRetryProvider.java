package com.mellano.msbase.concurrency.retry.interfaces;

import com.mellano.msbase.concurrency.config.RetryProviderConfiguration;

/**
 * the interface for the RetryProviders exposing their configuration
 */
public interface IRetryProvider {

   /**
    * the RetryProvider base class returns null when its configuration lookup failed.
    */
   RetryProviderConfiguration getConf();
}
