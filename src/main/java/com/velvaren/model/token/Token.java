/*
 * Base for token makers: subclasses define single-token generation and validation, and the batch
 * method repeats single generation.
 */
package com.velvaren.model.token;

import java.util.LinkedList;
import java.util.List;

public abstract class Token {
	
	public List<String> generate(int number) {
		List<String> generatedTokens = new LinkedList<String>();

		// A zero or negative number skips the loop and returns an empty list.
		for (int i = 0; i < number; i++) {
			generatedTokens.add(generate());
		}

		return generatedTokens;
	}

	protected abstract String generate();

	public abstract boolean isValid(String token);
}
