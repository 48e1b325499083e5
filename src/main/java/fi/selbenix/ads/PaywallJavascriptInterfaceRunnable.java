package fi.selbenix.ads;

import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;

/**
 * Runnable that forwards both string arguments in order to a generated PaywallJavascriptInterface
 * method on the stored interface.
 */
public final class PaywallJavascriptInterfaceRunnable implements Runnable {
	private final String firstArgument;
	private final String secondArgument;
	private final PaywallJavascriptInterface paywallInterface;


	public PaywallJavascriptInterfaceRunnable(PaywallJavascriptInterface paywallInterface, String firstArgument, String secondArgument) {
		this.paywallInterface = paywallInterface;
		this.firstArgument = firstArgument;
		this.secondArgument = secondArgument;
	}


	public final void run() {
		String second = secondArgument;
		PaywallJavascriptInterface.$r8$lambda$plQ27MYlUWz9ac6CjFPBXtczLa0(paywallInterface, firstArgument, second);
	}
}
