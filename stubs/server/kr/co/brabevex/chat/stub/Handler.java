// Stand-in backend (tests only): one action's handler; returns the UTF-8 reply body.
package kr.co.brabevex.chat.stub;

public interface Handler {
	String handle(Call c) throws Exception;
}
