package fi.selbenix.ads;

import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * Runnable that casts both stored sets to LinkedHashSet and passes them with the rule engine to
 * RuleEngine.notifyRulesChanged; classId is ignored.
 */
public final class RuleEngineSetsRunnable implements Runnable {
	private final Serializable firstSet;
	private final Serializable secondSet;
	private final Object ruleEngine;


	public RuleEngineSetsRunnable(Object ruleEngine, Serializable firstSet, Serializable secondSet, int classId) {
		this.ruleEngine = ruleEngine;
		this.firstSet = firstSet;
		this.secondSet = secondSet;
	}


	public final void run() {
		RuleEngine.notifyRulesChanged((RuleEngine)ruleEngine, (LinkedHashSet)firstSet, (LinkedHashSet)secondSet);
	}
}
