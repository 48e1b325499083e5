package fi.selbenix.ads;

import fi.selbenix.maggio.reader.rendering.RuleEngine;

/**
 * Runnable that passes the stored text, cast to String, to RuleEngine.applyRules. classId is
 * ignored.
 */
public final class RuleEngineTextRunnable implements Runnable {
	private final Object text;
	private final Object ruleEngine;


	public RuleEngineTextRunnable(Object ruleEngine, int classId, Object text) {
		this.ruleEngine = ruleEngine;
		this.text = text;
	}


	public final void run() {
		RuleEngine.applyRules((RuleEngine)ruleEngine, (String)text);
	}
}
