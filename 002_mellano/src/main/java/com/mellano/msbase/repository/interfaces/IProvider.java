package com.mellano.msbase.repository.interfaces;

/**
 * Provider for creating repositories of several types, gives access to Repositories that hold to DB.
 */
public interface IProvider
{
}
