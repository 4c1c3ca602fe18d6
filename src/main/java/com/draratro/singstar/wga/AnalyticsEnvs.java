package com.draratro.singstar.wga;

/**
 * The analytics environment that every event is tagged with.
 */
public enum AnalyticsEnvs {
	prod
}
