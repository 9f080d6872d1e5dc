package com.dc.sg.interfaces;

/**
 * Stand-in for the service-governance session marker.
 */
public interface ISession {
}
