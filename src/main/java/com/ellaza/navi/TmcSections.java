package com.ellaza.navi;

/**
 * Traffic (TMC) sections of a route, built by the native engine and handed out by RouteBase.
 */
public class TmcSections {
}
