package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's request (Fetch2 is not served here): an address to fetch into a file;
 * enqueue gives it its id.
 */
public class Request {
    final String url;
    final String file;
    int id;
    Priority priority;
    NetworkType networkType;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }
}
