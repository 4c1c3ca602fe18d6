package com.draratro.singstar.wga;

/**
 * Names the environment the analytics events are meant for.
 */
public class AnalyticsSignatureGenerator {

	private final AnalyticsEnvs environment;

	public AnalyticsSignatureGenerator(AnalyticsEnvs environment) {
		this.environment = environment;
	}

	public AnalyticsEnvs getEnvironment() {
		return environment;
	}
}
