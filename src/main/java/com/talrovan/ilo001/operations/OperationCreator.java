/*
 * Builds trees of operations that refresh model data from a server. The basic unit is a two-step
 * SequentialOperation. A PostOperation sends a request described by a RefreshOperationDelegate,
 * and a ParseReplyOperation then hands the reply to that same delegate. The single-item builders
 * take that delegate from the Model singleton or from a Locator. The composite builders group
 * these units under a ParallelOperation, tie chosen parse steps to other units with addDependency,
 * and may wrap the group in a SequentialOperation that ends with a CompletionOperation. Each
 * node's dotted name is built from its parent's name, so nested names read like paths.
 */
package com.talrovan.ilo001.operations;

import android.content.Context;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;

import java.util.Iterator;

/**
 * Holds only static factory methods and no fields, so each call builds a fresh operation graph of
 * its own.
 */
public class OperationCreator {

	/**
	 * The PostOperation is named exactly parentName, with no suffix added, and the delegate
	 * supplies the server address and the request parameters.
	 */
	public static Operation createPostOperation(Context context,
			PostOperationDelegate postOperationDelegate, String parentName) {
		PostOperation result = new PostOperation(context);
		result.setName(parentName);
		result.setPostOperationDelegate(postOperationDelegate);
		return result;
	}

	/**
	 * The ParseReplyOperation is named exactly parentName, and it passes its String input to the
	 * delegate's parseReply.
	 */
	public static Operation createParseReplyOperation(Context context,
			ParseReplyOperationDelegate parseReplyOperationDelegate, String parentName) {
		ParseReplyOperation result = new ParseReplyOperation(context);
		result.setName(parentName);
		result.setParseReplyOperationDelegate(parseReplyOperationDelegate);
		return result;
	}

	/**
	 * Puts the post at index 0 and the parse at index 1, so the sequence hands the post's result
	 * to the parse step as input; the composite builders rely on that index when they call
	 * getOperation(1). One delegate serves both steps, which is why its type joins both
	 * interfaces. For parentName Alerts the children are named Alerts.Post and Alerts.Parse.
	 */
	public static Operation createRefreshOperation(Context context,
			RefreshOperationDelegate refreshOperationDelegate, String parentName) {
		SequentialOperation result = new SequentialOperation(context);
		result.setName(parentName);
		result.addOperation(createPostOperation(context, refreshOperationDelegate,
				parentName + ".Post"));
		result.addOperation(createParseReplyOperation(context, refreshOperationDelegate,
				parentName + ".Parse"));
		return result;
	}

	/**
	 * This is the root-level variant, so the sequence is named UserPreferences with no prefix;
	 * every one-argument overload below that reads its delegate from Model.getInstance() follows
	 * the same pattern.
	 */
	public static Operation createUserPreferencesRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getUserPreferences(),
				"UserPreferences");
	}

	/**
	 * This is the nested variant: a parent named RefreshAll yields RefreshAll.UserPreferences. A
	 * null parentName is concatenated by Java as the text null.
	 */
	public static Operation createUserPreferencesRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getUserPreferences(), parentName
				+ ".UserPreferences");
	}

	public static Operation createOperatingModesRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getOperatingModes(),
				"OperatingModes");
	}

	public static Operation createOperatingModesRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getOperatingModes(), parentName
				+ ".OperatingModes");
	}

	public static Operation createAlertTypesRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getAlertTypes(), "AlertTypes");
	}

	public static Operation createAlertTypesRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getAlertTypes(), parentName
				+ ".AlertTypes");
	}

	public static Operation createLocatorsRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getLocators(), "Locators");
	}

	public static Operation createLocatorsRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getLocators(), parentName
				+ ".Locators");
	}

	public static Operation createAlertsRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getAlerts(), "Alerts");
	}

	public static Operation createAlertsRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getAlerts(), parentName
				+ ".Alerts");
	}

	public static Operation createCurrentPositionsRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getCurrentPositions(),
				"CurrentPositions");
	}

	public static Operation createCurrentPositionsRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getCurrentPositions(), parentName
				+ ".CurrentPositions");
	}

	public static Operation createPositionHistoryRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getPositionHistory(),
				"PositionHistory");
	}

	public static Operation createPositionHistoryRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getPositionHistory(), parentName
				+ ".PositionHistory");
	}

	public static Operation createLoginRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getLogin(), "Login");
	}

	public static Operation createLoginRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getLogin(), parentName + ".Login");
	}

	/**
	 * The locator variants take their delegate from the given locator and put the locator's name
	 * in parentheses, so each locator's refresh gets its own name; a locator named Car gives
	 * EnabledAlertTypes(Car).
	 */
	public static Operation createEnabledAlertTypesRefreshOperation(Context context, Locator locator) {
		return createRefreshOperation(context, locator.getEnabledAlertTypes(),
				"EnabledAlertTypes(" + locator.getName() + ")");
	}

	public static Operation createEnabledAlertTypesRefreshOperation(Context context, Locator locator, String parentName) {
		return createRefreshOperation(context, locator.getEnabledAlertTypes(), parentName
				+ ".EnabledAlertTypes(" + locator.getName() + ")");
	}

	public static Operation createSelectedOperatingModeRefreshOperation(Context context,
			Locator locator) {
		return createRefreshOperation(context, locator.getSelectedOperatingMode(),
				"SelectedOperatingMode(" + locator.getName() + ")");
	}

	public static Operation createSelectedOperatingModeRefreshOperation(Context context,
			Locator locator, String parentName) {
		return createRefreshOperation(context, locator.getSelectedOperatingMode(), parentName
				+ ".SelectedOperatingMode(" + locator.getName() + ")");
	}

	public static Operation createOverSpeedThresholdRefreshOperation(Context context, Locator locator) {
		return createRefreshOperation(context, locator.getOverSpeedThreshold(),
				"OverSpeedThreshold(" + locator.getName() + ")");
	}

	public static Operation createOverSpeedThresholdRefreshOperation(Context context,
			Locator locator, String parentName) {
		return createRefreshOperation(context, locator.getOverSpeedThreshold(), parentName
				+ ".OverSpeedThreshold(" + locator.getName() + ")");
	}

	public static Operation createAvailableContactsRefreshOperation(Context context, Locator locator) {
		return createRefreshOperation(context, locator.getAvailableContacts(),
				"AvailableContacts(" + locator.getName() + ")");
	}

	public static Operation createAvailableContactsRefreshOperation(Context context,
			Locator locator, String parentName) {
		return createRefreshOperation(context, locator.getAvailableContacts(), parentName
				+ ".AvailableContacts(" + locator.getName() + ")");
	}

	public static Operation createSelectedContactRefreshOperation(Context context, Locator locator) {
		return createRefreshOperation(context, locator.getSelectedContact(),
				"SelectedContact(" + locator.getName() + ")");
	}

	public static Operation createSelectedContactRefreshOperation(Context context, Locator locator, String parentName) {
		return createRefreshOperation(context, locator.getSelectedContact(), parentName
				+ ".SelectedContact(" + locator.getName() + ")");
	}

	public static Operation createListenInStateRefreshOperation(Context context, Locator locator) {
		return createRefreshOperation(context, locator.getListenInState(),
				"ListenInState(" + locator.getName() + ")");
	}

	public static Operation createListenInStateRefreshOperation(Context context, Locator locator, String parentName) {
		return createRefreshOperation(context, locator.getListenInState(), parentName
				+ ".ListenInState(" + locator.getName() + ")");
	}

	public static Operation createBeaconsRefreshOperation(Context context) {
		return createRefreshOperation(context, Model.getInstance().getBeacons(), "Beacons");
	}

	public static Operation createBeaconsRefreshOperation(Context context, String parentName) {
		return createRefreshOperation(context, Model.getInstance().getBeacons(), parentName
				+ ".Beacons");
	}

	public static Operation createRefreshAllOperation(Context context) {
		return createRefreshAllOperation(context, null);
	}
	
	/**
	 * Builds a parallel group of eight refresh sequences for the global model data, then links
	 * some parse steps to other sequences. The result is a ParallelOperation, which
	 * createLoginAndRefreshAllOperation relies on when it casts.
	 */
	public static Operation createRefreshAllOperation(Context context, String parentName) {
		ParallelOperation result = new ParallelOperation(context);
		// Null and the empty string are treated alike and give the root name RefreshAll; any other
		// value nests the name, so Sync becomes Sync.RefreshAll.
		if (parentName == null || "".equals(parentName)) {
			result.setName("RefreshAll");
		}
		else {
			result.setName(parentName + ".RefreshAll");
		}

		// Each child is named under result's name, so that name must be set before this point. The
		// casts hold because createRefreshOperation always builds a SequentialOperation. With the
		// default name, the Locators children are RefreshAll.Locators.Post and
		// RefreshAll.Locators.Parse.
		SequentialOperation refreshUserPreferences = (SequentialOperation) createUserPreferencesRefreshOperation(context,
				result.getName());
		SequentialOperation refreshOperatingModes = (SequentialOperation) createOperatingModesRefreshOperation(context,
				result.getName());
		SequentialOperation refreshAlertTypes = (SequentialOperation) createAlertTypesRefreshOperation(context,
				result.getName());
		SequentialOperation refreshLocators = (SequentialOperation) createLocatorsRefreshOperation(context,
				result.getName());
		SequentialOperation refreshAlerts = (SequentialOperation) createAlertsRefreshOperation(context,
				result.getName());
		SequentialOperation refreshCurrentPositions = (SequentialOperation) createCurrentPositionsRefreshOperation(context,
				result.getName());
		SequentialOperation refreshPositionHistory = (SequentialOperation) createPositionHistoryRefreshOperation(context,
				result.getName());
		SequentialOperation refreshBeacons = (SequentialOperation) createBeaconsRefreshOperation(context,
				result.getName());

		Operation reusableOperation;

		// Dependencies go only on the parse step at index 1; the post step at index 0 gets none.
		// The parse steps for position history, current positions and alerts each depend on the
		// whole Locators sequence.
		reusableOperation = refreshPositionHistory.getOperation(1);
		reusableOperation.addDependency(refreshLocators);

		reusableOperation = refreshCurrentPositions.getOperation(1);
		reusableOperation.addDependency(refreshLocators);

		reusableOperation = refreshAlerts.getOperation(1);
		reusableOperation.addDependency(refreshLocators);

		// The Locators parse step in turn depends on the alert types, operating modes, user
		// preferences and beacons sequences, which gives a two-level chain: those four, then
		// Locators, then the three parses that depend on locators.
		reusableOperation = refreshLocators.getOperation(1);
		reusableOperation.addDependency(refreshAlertTypes);
		reusableOperation.addDependency(refreshOperatingModes);
		reusableOperation.addDependency(refreshUserPreferences);
		reusableOperation.addDependency(refreshBeacons);

		result.addOperation(refreshUserPreferences);
		result.addOperation(refreshOperatingModes);
		result.addOperation(refreshAlertTypes);
		result.addOperation(refreshLocators);
		result.addOperation(refreshAlerts);
		result.addOperation(refreshCurrentPositions);
		result.addOperation(refreshPositionHistory);
		result.addOperation(refreshBeacons);
		return result;
	}
	
	public static Operation createLoginAndRefreshAllOperation(Context context) {
		return createLoginAndRefreshAllOperation(context, null);
	}

	/**
	 * Runs the login refresh, then the parallel RefreshAll group, then a completion step, all in
	 * one sequence. Naming follows the same null-or-empty rule, so in the default tree the
	 * Locators post is named LoginAndRefreshAll.RefreshAll.Locators.Post.
	 */
	public static Operation createLoginAndRefreshAllOperation(Context context, String parentName) {
		SequentialOperation result = new SequentialOperation(context);
		if (parentName == null || "".equals(parentName)) {
			result.setName("LoginAndRefreshAll");
		}
		else {
			result.setName(parentName + ".LoginAndRefreshAll");
		}
		
		// Login comes first, so its reply is parsed before RefreshAll runs. Its result becomes the
		// sequence's input to RefreshAll, and ParallelOperation copies that input to each refresh
		// sequence.
		Operation loginOperation = createLoginRefreshOperation(context, result.getName());
		ParallelOperation refreshAllOperation = (ParallelOperation) createRefreshAllOperation(context,
				result.getName());
		
		// The completion step depends on each of the eight direct children of RefreshAll, not on
		// their inner post and parse steps.
		Operation completionBlock = new CompletionOperation(context);
		completionBlock.setName(result.getName() + ".CompletionBlock");
		Iterator<Operation> i = refreshAllOperation.getSubOperations().iterator();
		while (i.hasNext()) {
			Operation reusableRefreshOperation = i.next();
			completionBlock.addDependency(reusableRefreshOperation);
		}
		
		result.addOperation(loginOperation);
		result.addOperation(refreshAllOperation);
		result.addOperation(completionBlock);

		return result;
	}

	public static Operation createRefreshLocatorOperation(Context context, Locator locator) {
		return createRefreshLocatorOperation(context, locator, null);
	}
	
	/**
	 * Has the same shape as RefreshAll but covers one locator: six per-locator refresh sequences
	 * go in one parallel group, named under RefreshLocator unless a non-empty parentName is given.
	 */
	public static Operation createRefreshLocatorOperation(Context context, Locator locator, String parentName) {
		ParallelOperation result = new ParallelOperation(context);
		if (parentName == null || "".equals(parentName)) {
			result.setName("RefreshLocator");
		}
		else {
			result.setName(parentName + ".RefreshLocator");
		}

		SequentialOperation refreshEnabledAlertTypes = (SequentialOperation) createEnabledAlertTypesRefreshOperation(
				context, locator, result.getName());
		SequentialOperation refreshSelectedOperatingMode = (SequentialOperation) createSelectedOperatingModeRefreshOperation(
				context, locator, result.getName());
		SequentialOperation refreshOverSpeedThreshold = (SequentialOperation) createOverSpeedThresholdRefreshOperation(
				context, locator, result.getName());
		SequentialOperation refreshAvailableContacts = (SequentialOperation) createAvailableContactsRefreshOperation(
				context, locator, result.getName());
		SequentialOperation refreshSelectedContact = (SequentialOperation) createSelectedContactRefreshOperation(
				context, locator, result.getName());
		SequentialOperation refreshListenInState = (SequentialOperation) createListenInStateRefreshOperation(context,
				locator, result.getName());

		Operation reusableOperation;

		// This is the only link in this group: the selected-contact parse step depends on the
		// available-contacts sequence, and the other five sequences have no dependencies.
		reusableOperation = refreshSelectedContact.getOperation(1);
		reusableOperation.addDependency(refreshAvailableContacts);

		result.addOperation(refreshEnabledAlertTypes);
		result.addOperation(refreshSelectedOperatingMode);
		result.addOperation(refreshOverSpeedThreshold);
		result.addOperation(refreshAvailableContacts);
		result.addOperation(refreshSelectedContact);
		result.addOperation(refreshListenInState);
		return result;
	}
	
	public static Operation createRefreshLocatorWithCompleteOperation(Context context, Locator locator) {
		return createRefreshLocatorWithCompleteOperation(context, locator, null);
	}
	
	/**
	 * Follows the pattern of createLoginAndRefreshAllOperation without the login step: the
	 * per-locator parallel group runs first, then a completion step.
	 */
	public static Operation createRefreshLocatorWithCompleteOperation(Context context, Locator locator, String parentName) {
		SequentialOperation result = new SequentialOperation(context);
		if (parentName == null || "".equals(parentName)) {
			result.setName("RefreshLocatorWithComplete");
		}
		else {
			result.setName(parentName + ".RefreshLocatorWithComplete");
		}
		
		ParallelOperation refreshLocatorOperation = (ParallelOperation) createRefreshLocatorOperation(context,
				locator, result.getName());
		
		Operation completionBlock = new CompletionOperation(context);
		// The locator's name goes into the completion step's name, so at root level a locator
		// named Car gives RefreshLocatorWithComplete.CompletionBlock(Car).
		completionBlock.setName(result.getName() + ".CompletionBlock(" + locator.getName() + ")");
		// The completion step depends on each of the six per-locator sequences.
		Iterator<Operation> i = refreshLocatorOperation.getSubOperations().iterator();
		while (i.hasNext()) {
			Operation reusableRefreshOperation = i.next();
			completionBlock.addDependency(reusableRefreshOperation);
		}
		
		result.addOperation(refreshLocatorOperation);
		result.addOperation(completionBlock);

		return result;
	}
}
