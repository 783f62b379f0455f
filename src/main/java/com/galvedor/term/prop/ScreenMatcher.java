package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.Utilities;
import com.galvedor.term.HostScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Matches host screens against the screen properties.
 */
public class ScreenMatcher {

	/** Use pop-up window recognition, constant from settings. */
	private final boolean usePopupWindows;

	/** Stop at first matching screen, constant from settings. */
	private final boolean stopAtFirstMatch;

	/** The binary match method is activated when true, otherwise linear. */
	private final boolean useBinaryMatch;

	/** Array of all the screen prop instances. */
	private final ScreenProp[] screenProps;

	private ScreenGroup[] screenGroups;

	private HashMap<String, ScreenProp> hashedScreens;

	/**  Constructs a new ScreenMatcher */
	public ScreenMatcher(final ScreenProp[] screenProps,
			final TerminalModelSettings terminalSettings)
	{
		// The array is kept by reference, not copied. createScreenGroups later reorders it in
		// place, so the caller's array changes order too.
		this.screenProps = screenProps;

		// Calculate and cache various values for each screen.
		for (ScreenProp screenProp : screenProps) {
			screenProp.updateCachedValues();
		}

		usePopupWindows = terminalSettings.usePopupWindowRecognition();
		stopAtFirstMatch = terminalSettings.doStopAtFirstMatch();
		useBinaryMatch = terminalSettings.useBinaryMatchMethod();
	}

	/**
	 * Prepares the screen matcher for identification.
	 */
	public void prepareForServer()
	{
		// Groups and the hash table are built only on the first call; later calls do nothing.
		if (useBinaryMatch && screenGroups == null) {
			createScreenGroups();
			if (screenGroups != null) {
				buildHashTable();
			}
		}
	}

	private void buildHashTable()
	{
		hashedScreens = new HashMap<String, ScreenProp>(screenProps.length);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < screenGroups.length; i++) {
			for (int k = 0, idx = screenGroups[i].firstIndex, count =
					screenGroups[i].screenCount; k < count; k++, idx++)
			{
				// Each key is the group index, a tab, then the screen's hash key. matchBinary
				// builds its lookup key the same way, so the two must stay in step. Screens with
				// equal keys in one group overwrite each other, and the last one wins.
				hashedScreens.put(Integer.toString(i) + '\t'
						+ screenProps[idx].getMatchKey(buf), screenProps[idx]);
			}
		}
	}

	/**
	 * Identifies the host screen. The matching screens are added to the list.
	 * When null is passed as list, the search stops after two matches.
	 *
	 * @return a {@link ScreenProp} if just one matching screen has been found,
	 *         null if none has been found or if multiple matching screens were
	 *         found.
	 */
	public ScreenProp getMatchingScreen(final HostScreen hostScreen,
			ArrayList<ScreenProp> resultList)
	{
		boolean limitedSize;

		// With no list given, two matches are enough to know the result is not unique, so the
		// search stops there.
		if (resultList == null) {
			limitedSize = true;
			resultList = new ArrayList<ScreenProp>(2);
		} else {
			limitedSize = false;
		}

		if (useBinaryMatch && screenGroups != null) {
			matchBinary(hostScreen, resultList, limitedSize);
		} else {
			matchLinear(hostScreen, resultList, limitedSize);
		}

		// Zero matches and several matches both give null. Callers that pass a list can tell them
		// apart by its size.
		return resultList.size() == 1 ? resultList.get(0) : null;
	}

	private void matchLinear(final HostScreen hostScreen,
			ArrayList<ScreenProp> resultList, boolean limitedSize)
	{
		// Match.
		int popupWindowCount = usePopupWindows ? hostScreen
				.getPopupWindowCount() : 0;
		int currentlyMatchingPopupWindow = 0;
		// Indices below popupWindowCount are pop-up windows. The final pass, at popupWindowCount,
		// checks the whole screen, so pop-ups are always tried first.
		for (int popupWindowIdx = 0; popupWindowIdx < popupWindowCount + 1; popupWindowIdx++) {
			Rect popupWindow;

			int xTopLeft;
			int yTopLeft;
			int width;
			int height;

			boolean isPopup;

			if (popupWindowIdx == popupWindowCount) {

				// The whole screen is tried only when no pop-up window matched.
				if (!resultList.isEmpty()) {
					break;
				}

				xTopLeft = 0;
				yTopLeft = 0;
				width = hostScreen.getWidth();
				height = hostScreen.getHeight();
				isPopup = false;
			} else {
				popupWindow = hostScreen.getPopupWindow(popupWindowIdx);

				xTopLeft = popupWindow.x;
				yTopLeft = popupWindow.y;
				width = popupWindow.cx;
				height = popupWindow.cy;
				isPopup = true;
			}

			for (ScreenProp screenProp : screenProps) {
				if ((screenProp.isPopup() != isPopup)
						|| (screenProp.getWidth() != width)
						|| (screenProp.getHeight() != height))
				{
					continue;
				}

				if (screenProp.matchesAt(hostScreen, xTopLeft, yTopLeft)) {
					// Stored plus one so that zero means no match. A whole-screen match stores
					// popupWindowCount + 1, e.g. 3 with two pop-ups.
					currentlyMatchingPopupWindow = popupWindowIdx + 1;
					resultList.add(screenProp);
					if (stopAtFirstMatch
							|| limitedSize && resultList.size() == 2)
					{
						// This only leaves the screen loop; the remaining pop-up windows are still
						// examined.
						break;
					}
				}
			}
		}

		if (resultList.size() == 1 && currentlyMatchingPopupWindow != 0) {
			int activePopupWindowIdx = currentlyMatchingPopupWindow - 1;

			// This excludes the whole-screen pass. With two pop-ups, a whole-screen match yields
			// index 2, which is not below 2, so no pop-up is made current.
			if (activePopupWindowIdx < popupWindowCount) {
				hostScreen.setCurrentPopupWindow(activePopupWindowIdx);
			}
		}
	}

	private void matchBinary(final HostScreen hostScreen,
			ArrayList<ScreenProp> resultList, boolean limitedSize)
	{
		// Match.
		int popupWindowCount = usePopupWindows ? hostScreen
				.getPopupWindowCount() : 0;
		int currentlyMatchingPopupWindow = 0;
		nextPopupWindow:
		for (int popupWindowIdx = 0; popupWindowIdx < popupWindowCount + 1; popupWindowIdx++) {
			Rect popupWindow;

			int xTopLeft;
			int yTopLeft;
			int width;
			int height;

			boolean isPopup;

			if (popupWindowIdx == popupWindowCount) {

				if (!resultList.isEmpty()) {
					break;
				}

				xTopLeft = 0;
				yTopLeft = 0;
				width = hostScreen.getWidth();
				height = hostScreen.getHeight();
				isPopup = false;
			} else {
				popupWindow = hostScreen.getPopupWindow(popupWindowIdx);

				xTopLeft = popupWindow.x;
				yTopLeft = popupWindow.y;
				width = popupWindow.cx;
				height = popupWindow.cy;
				isPopup = true;
			}

			//--------------------------------------------------------
			// the last group holds the screens that can't be hashed
			int limit = screenGroups.length - 1;
			// Only the first screen of each group is checked for size and pop-up flag before the
			// group's hash lookup.
			for (int i = 0; i < limit; i++) {

				ScreenGroup group = screenGroups[i];
				ScreenProp screenProp = screenProps[group.firstIndex];

				if ((screenProp.isPopup() != isPopup)
						|| (screenProp.getWidth() != width)
						|| (screenProp.getHeight() != height)) {
					continue;
				}

				ScreenIdentificationProp[] idents =
						screenProp.getIdentifications()
								.getIdentifications();

				StringBuilder buf = new StringBuilder(128);
				// This uses the same key layout as buildHashTable: group index, a tab, then the
				// text under each identification.
				buf.append(i);
				buf.append('\t');

				for (ScreenIdentificationProp ident : idents) {
					int x = ident.getX();
					int y = ident.getY();
					int h = ident.getCY();
					int w = ident.getCX();

					// Reads h rows of w characters, shifted by the window origin. Example: an
					// identification at (2,3), 10 wide and 2 high, inside a pop-up at (5,1) reads
					// 10 characters from column 7 of rows 4 and 5.
					while (--h >= 0) {
						buf.append(hostScreen.getHiddenStringAbsolute(x
								+ xTopLeft, y++ + yTopLeft, w));
					}
				}

				ScreenProp match = hashedScreens.get(buf.toString());

				if (match != null) {
					currentlyMatchingPopupWindow = popupWindowIdx + 1;
					resultList.add(match);
					if (stopAtFirstMatch
							|| limitedSize && resultList.size() == 2)
					{
							// skip the non hashable screens
							continue nextPopupWindow;
					}
				}
			}
			//-----------------------------------------------------------
			if (!resultList.isEmpty() && stopAtFirstMatch) {
				continue;
			}

			// match non hashable screens
			{
				// The last group is always the one searched linearly, even when it holds no
				// screens.
				ScreenGroup group = screenGroups[screenGroups.length - 1];
				for (int k = 0, idx = group.firstIndex, count =
						group.screenCount; --count >= 0; k++, idx++)
				{
					ScreenProp screenProp = screenProps[idx];
					if ((screenProp.isPopup() != isPopup)
							|| (screenProp.getWidth() != width)
							|| (screenProp.getHeight() != height))
					{
						continue;
					}

					if (screenProp.matchesAt(hostScreen, xTopLeft, yTopLeft)) {
						currentlyMatchingPopupWindow = popupWindowIdx + 1;
						resultList.add(screenProp);
						if (stopAtFirstMatch
								|| limitedSize && resultList.size() == 2) {
							break;
						}
					}
				}
			}
		}

		if (resultList.size() == 1 && currentlyMatchingPopupWindow != 0) {
			int activePopupWindowIdx = currentlyMatchingPopupWindow - 1;

			if (activePopupWindowIdx < popupWindowCount) {
				hostScreen.setCurrentPopupWindow(activePopupWindowIdx);
			}
		}
	}

	/**
	 * Sorts screens into groups, in such a manner that all the screens in one
	 * group have the same first hashable screen identification.
	 */
	public void createScreenGroups()
	{
		if (!useBinaryMatch) {
			return;
		}
		if (screenProps.length == 0) {
			screenGroups = null;
			return;
		}
		ArrayList<ScreenProp> list = new ArrayList<ScreenProp>();
		ArrayList<ScreenProp> nonhashEntries = new ArrayList<ScreenProp>();
		Collections.addAll(list, screenProps);
		Collections.sort(list);
		// now masks are sorted coherently

		//---------------------------------------------------
		ArrayList<ScreenGroup> groupList = new ArrayList<ScreenGroup>();
		int hash_limit = 16; // groups with at least that many screens are hashed,
							// the other screens are searched linearly
		ScreenGroup group = new ScreenGroup(0); // start group
		ScreenProp sp = list.get(0);

		for (int i = 1, sz = screenProps.length; i < sz; i++) {
			if (sp.compareHashIdentification(list.get(i)) == 0) {
				group.screenCount++;
			} else {
				// A group is hashed only if it has at least hash_limit screens and its first
				// screen is hashable. Otherwise all its screens go to the linear list.
				if (group.screenCount >= hash_limit
						&& list.get(group.firstIndex).isIdentificationsValid())
				{
					groupList.add(group);
				} else { // cant hash those screens
					for (int k = 0, idx = group.firstIndex, count =
							group.screenCount; --count >= 0; k++, idx++)
					{
						nonhashEntries.add(list.get(idx));
					}
				}
				group = new ScreenGroup(i);
				sp = list.get(i);
			}
		}
		// Closes the final group, which the loop's else branch never reaches.
		if (group.screenCount >= hash_limit
				&& list.get(group.firstIndex).isIdentificationsValid()) {
			groupList.add(group);
		} else {
			for (int k = 0, idx = group.firstIndex, count = group.screenCount; --count >= 0; k++, idx++) {
				nonhashEntries.add(list.get(idx));
			}
		}

		// Sorts the largest groups first, so trimming from the end below drops the smallest ones.
		Collections.sort(groupList, new Comparator<ScreenGroup>() {

			@Override
			public int compare(ScreenGroup g1, ScreenGroup g2)
			{
				return g2.screenCount - g1.screenCount;
			}
		});

		int max_tables = 16; // no more Groups than this
		// Keeps at most max_tables hashed groups; e.g. with 20 groups, the 4 smallest move to the
		// linear list.
		for (int i = groupList.size(); i > max_tables;) {
			// remove the smallest groups beyond the limit and put their screens in the non hashed list
			group = groupList.remove(--i);
			for (int k = 0, idx = group.firstIndex, count = group.screenCount; --count >= 0; k++, idx++) {
				nonhashEntries.add(list.get(idx));
			}
		}

		ArrayList<ScreenProp> cleanList = new ArrayList<ScreenProp>();
		for (ScreenGroup hashedGroup : groupList) {
			int k = hashedGroup.firstIndex;
			// firstIndex is rebased from the sorted list to the position in the rebuilt array.
			hashedGroup.firstIndex = cleanList.size();
			for (int i = hashedGroup.screenCount; --i >= 0;) {
				// Taken screens are set to null and dropped after the loop, so the other groups'
				// indices stay valid and list then holds only the screens left for linear search.
				cleanList.add(list.set(k++, null));
			}
		}
		list.removeAll(Collections.singleton(null));
		// The linear group is always appended last, possibly with zero screens.
		group = new ScreenGroup(list.isEmpty() ? 0 : cleanList.size());
		group.screenCount = list.size();
		groupList.add(group);

		screenGroups = groupList.toArray(new ScreenGroup[groupList.size()]);
		int index = 0;
		for (ScreenProp ps : cleanList) {
			// Hashed groups are written first, then the linear screens, so each group's firstIndex
			// addresses screenProps directly.
			screenProps[index++] = ps;
		}
		for (ScreenProp ps : list) {
			screenProps[index++] = ps;
		}
		assert index == screenProps.length : "Wrong length: index=" + index
				+ ", should be " + screenProps.length;
	}

	/**
	 * Appends the screen matching information to the builder, including a
	 * warning for screens with duplicate identifications.
	 *
	 * @return true if duplicate screen identifications were found.
	 */
	public boolean getScreenIdentificationInfo(final StringBuilder buf)
	{
		buf.append("Host screen data:\n");
		buf.append(useBinaryMatch ? " - Screen matching using:"
				+ "\n    + Binary Match Method"
				: " - Screen matching using:"
				+ "\n    + Linear Search Method");

		if (usePopupWindows) {
			buf.append("\n    + Pop-up window recognition");
		}

		if (stopAtFirstMatch) {
			buf.append("\n    + Stop search at first matching screen");
		}
		if (useBinaryMatch && screenGroups != null) {
			buf.append("\n - Screen group").append(
					screenGroups.length == 1 ? ":" : "s:");

			for (ScreenGroup group : screenGroups) {
				buf.append("\n    + ");
				if (group.screenCount == 0) { // could be the case
					buf.append("empty screen group");
				} else {
					if (group.screenCount == 1) {
						buf.append("one screen, ");
					} else {
						buf.append(group.screenCount).append(" screens, ");
					}
					// The last group is the linear-search group, so no hash key is shown for it.
					if (group == screenGroups[screenGroups.length - 1]) {
						buf.append("using linear search");
					} else {
						buf.append("hash: ");
						screenProps[group.firstIndex].appendSummary(buf);
					}
				}
			}
		}

		// now find and report screens with identical identifications
		ArrayList<DuplicateGroup> duplicates = new ArrayList<DuplicateGroup>();
		// Each pair is compared once. Example: identical A, B and C report "A matches B, C" and
		// also "B matches C".
		for (int outel = 0, cnt = screenProps.length; outel < cnt; outel++) {
			ScreenProp outerScreen = screenProps[outel];
			DuplicateGroup duplicateGroup = null;
			for (int innerel = outel + 1; innerel < cnt; innerel++) {
				if (outerScreen.equalsIdentification(screenProps[innerel])) {
					if (duplicateGroup == null) {
						duplicates.add(duplicateGroup = new DuplicateGroup(outerScreen));
					}
					duplicateGroup.duplicates.add(screenProps[innerel]);
				}
			}
		}
		if (!duplicates.isEmpty()) {
			Collections.sort(duplicates);
			buf.append("\n\nWARNING -- DUPLICATE SCREEN IDENTIFICATIONS:");
			for (DuplicateGroup duplicateGroup : duplicates) {
				buf.append('\n').append(" - ")
						.append(duplicateGroup.prop.getReferencePropName())
						.append(" matches ");
				String sep = "";
				for (ScreenProp screen : duplicateGroup.duplicates) {
					buf.append(sep).append(screen.getReferencePropName());
					sep = ", ";
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A range of screens in the array. The hash criteria is represented by
	 * the first screen of the group.
	 */
	private static class ScreenGroup {

		/** Number of screens in the group. */
		private int screenCount;

		/** first index in the array */
		private int firstIndex;

		private ScreenGroup(int firstIdx)
		{
			this.firstIndex = firstIdx;
			// A new group starts with one screen, the one at firstIdx.
			screenCount = 1;
		}
	}

	/**
	 * Ordered by reference name with the shared collator, so the warning lists groups
	 * alphabetically.
	 */
	private static class DuplicateGroup implements Comparable {

		private final ScreenProp prop;

		private final ArrayList<ScreenProp> duplicates = new ArrayList<ScreenProp>();

		private DuplicateGroup(ScreenProp prop)
		{
			this.prop = prop;
		}

		public int compareByReferenceName(DuplicateGroup o)
		{
			return Utilities.COLLATOR.compare(prop.getReferencePropName(),
					o.prop.getReferencePropName());
		}

		@Override
		public int compareTo(Object o)
		{
			return compareByReferenceName((DuplicateGroup) o);
		}
	}
}
