package com.lanvivo.Algemator;

/**
 * The delegate of the function view.
 *
 */
public interface FunctionViewDelegate
{
	/**
	 * Only the signatures are declared here; what calls them is decided by the implementing view.
	 */
	public void unlock();
	public void mark(double x, double y);
}
