package com.brivalix.hawk;

/**
 * Storage to write and read key-value pairs.
 */
public interface Storage {
    /**
     * Save the object to the Storage with the given key.
     *
     * @param key   Should be not null
     * @param value Object to save
     * @param <T>   Type of saved object.
     * @return true if save finished successfully, otherwise false.
     */
    <T> boolean put(String key, T value);

    /**
     * Get saved object from the Storage by the key.
     *
     * @param key Should be not null
     * @param <T> Type of returned object
     * @return Restored object
     */
    <T> T get(String key);

    /**
     * Delete object from the Storage by the key.
     *
     * @param key Should be not null
     */
    boolean delete(String key);

    /**
     * Delete all data from Storage.
     */
    boolean deleteAll();
}
