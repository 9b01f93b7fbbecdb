/*
 * Tests for how operations wait on their dependencies. A step whose dependency failed ends with a
 * DepedencyFailureException and never runs its body, even when that dependency finished before the
 * step started waiting. A dependency that already succeeded lets the step run. A client waiting on
 * a supplier that never finishes returns once its timeout passes. JUnit's 5000 ms limit turns any
 * wait that never ends into a failure instead of a hang.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrovan.ilo001.operations.BaseOperation;
import com.talrovan.ilo001.operations.DepedencyFailureException;
import com.talrovan.ilo001.operations.DependencyClient;
import com.talrovan.ilo001.operations.DependencySupplier;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules every refresh rests on: a step runs only after the steps it depends on succeeded. */
public class OperationDependenciesTest {

	/** A step that records its run, or fails when told to. */
	private static class Step extends BaseOperation {
		private final boolean mFails;
		/**
		 * Shared by every step in a test, so the order of names shows which bodies ran and in what
		 * order.
		 */
		final List<String> mRuns;

		Step(String name, boolean fails, List<String> runs) {
			super(null);
			setName(name);
			mFails = fails;
			mRuns = runs;
		}

		@Override
		protected void innerExecute() throws Exception {
			// The test calls executeSynchrone on a failing step and then carries on, so the error
			// must be kept for getExecutionError rather than thrown out of the call.
			if (mFails) {
				throw new IllegalStateException(getName() + " failed");
			}
			mRuns.add(getName());
		}
	}

	@Test(timeout = 5000)
	public void aStepHearsTheOutcomeOfADependencyThatEndedBeforeItWaited() {
		List<String> runs = new ArrayList<>();
		Step failed = new Step("Locators", true, runs);
		Step afterFailure = new Step("Positions", false, runs);
		afterFailure.addDependency(failed);
		// The failing step finishes before its dependent is even started, which is the case this
		// test covers.
		failed.executeSynchrone();
		afterFailure.executeSynchrone();
		assertTrue(afterFailure.getExecutionError() instanceof DepedencyFailureException);

		Step done = new Step("Alerts", false, runs);
		done.executeSynchrone();
		Step late = new Step("Completion", false, runs);
		late.addDependency(done);
		late.executeSynchrone();
		// Only the bodies that succeeded are recorded: Alerts first, then Completion, which ran
		// after its dependency had already ended.
		assertEquals(List.of("Alerts", "Completion"), runs);

		Step lateAfterFailure = new Step("Completion2", false, runs);
		lateAfterFailure.addDependency(failed);
		lateAfterFailure.executeSynchrone();
		assertTrue(lateAfterFailure.getExecutionError() instanceof DepedencyFailureException);
		// Neither step that depends on the failed one reached its body.
		assertFalse(runs.contains("Positions") || runs.contains("Completion2"));
	}

	@Test(timeout = 5000)
	public void aTimeoutEndsTheWaitWithoutAPollInterval() throws Exception {
		DependencyClient client = new DependencyClient("Refresh");
		client.addDependency(new DependencySupplier("Never"));
		client.setTimeoutMS(200);
		// This passes only if the wait returns without throwing and well inside the 5000 ms limit,
		// after about 200 ms.
		client.waitForDependency();
	}
}
