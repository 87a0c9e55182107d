/*
 * A Stack of Integers whose equality and hash code come from its elements in order.
 */
package com.zaldator.erp.sho.share;

import java.util.Objects;
import java.util.Stack;

public class IntStack extends Stack<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object o) {
		boolean isSame = super.equals(o);
		@SuppressWarnings("unchecked")
		Stack<Integer> newStack = (Stack<Integer>) o;
		if (isSame) {
			for (int i = 0; i < this.size(); i++) {
				if (Objects.equals(newStack.get(i), this.get(i)))
					continue;
				isSame = false;
				return isSame;
			}
		}
		return isSame;
	}

	@Override
	public int hashCode() {
		// Follows List.hashCode, since an Integer hashes to its own value: elements 1, 2 give 31 *
		// 32 + 2 = 994.
		int hashCode = 1;
		for (int i : this) {
			hashCode = 31 * hashCode + i;
		}
		return hashCode;
	}
}
