package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's network choice (Fetch2 is not served here): the stand-in uses any network.
 */
public enum NetworkType {
    ALL
}
