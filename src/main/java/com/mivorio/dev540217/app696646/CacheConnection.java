package com.mivorio.dev540217.app696646;

/**
 * Type of the screens' pending cache-request fields; it has no members.
 */
public interface CacheConnection {
}
