package org.telnolia.ai.ilwa;

import java.util.concurrent.atomic.AtomicBoolean;

/** One-time approval token for one live Ilwa action plan */
public final class IlwaActionProposal {
	private final String scene;
	private final long expiresAt;
	private final AtomicBoolean accepted = new AtomicBoolean();

	public IlwaActionProposal(String scene, long expiresAt) {
		// Empty scene or non-positive expiry is rejected so accept can never match a blank scene.
		if (scene == null || scene.isEmpty() || expiresAt <= 0)
			throw new IllegalArgumentException("Propuesta incompleta");
		this.scene = scene;
		this.expiresAt = expiresAt;
	}

	/** Claims acceptance only for the same active, non-expired scene */
	public boolean accept(String currentScene, boolean executionAllowed, long now) {
		// The compare-and-set is last, so a token is consumed only when every other condition
		// already holds; at most one caller ever gets true.
		return executionAllowed
				&& now <= expiresAt
				&& scene.equals(currentScene)
				&& accepted.compareAndSet(false, true);
	}

}
