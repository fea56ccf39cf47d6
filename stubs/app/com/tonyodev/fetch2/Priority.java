package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's request priority (Fetch2 is not served here). The stand-in has one queue,
 * so a priority orders nothing.
 */
public enum Priority {
    HIGH
}
