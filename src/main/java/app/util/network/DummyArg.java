/*
 * Empty marker type; NetUtils takes one in its constructor but is handed null.
 */
package app.util.network;

public class DummyArg {

	public DummyArg(){
		super();
	}
}
