/*
 * Lets a paywall message delivery be queued as a Runnable, with the interface and both arguments
 * fixed at construction.
 */
package fi.selbenix.ads;

import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;

/**
 * Runnable that forwards both string arguments in order to
 * PaywallJavascriptInterface.deliverMessage on the stored interface.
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


	/**
	 * Both arguments are passed exactly as stored, with no checks or conversion.
	 */
	public final void run() {
		PaywallJavascriptInterface.deliverMessage(paywallInterface, firstArgument, secondArgument);
	}
}
