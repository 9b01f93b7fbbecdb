/*
 * Supplies the colour-coded image packages that Locator reads. The constructor fills a queue with
 * ten packages, each a list whose positions are given by the index constants. takeImagePackage and
 * returnImagePackage hand packages out from, and take them back at, the front of that queue.
 */
package com.talrovan.ilo001.model.locators;

import com.talrovan.ilo001.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocatorImageAndColorPool
{
	/**
	 * Positions within one package list; the constructor adds entries in this order, so the values
	 * must stay 0 to 6 with no gaps.
	 */
	public final static int LOCATOR_IMAGE_NORMAL = 0;
	public final static int LOCATOR_IMAGE_CURRENT = 1;
	public final static int LOCATOR_IMAGE_NORMAL_AGPS = 2;
	public final static int LOCATOR_IMAGE_CURRENT_AGPS = 3;
	public final static int LOCATOR_IMAGE_SMALL = 4;
	/**
	 * This slot holds an int colour value rather than a drawable resource id.
	 */
	public final static int LOCATOR_COLOR = 5;
	public final static int LOCATOR_IMAGE_WARNING = 6;
	
	/**
	 * mAvailableImages is already initialised when this body runs, because instance field
	 * initialisers execute before constructor statements regardless of where they are declared.
	 */
	public LocatorImageAndColorPool()
	{
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// add(index, element) only accepts an index no larger than the current size, so adding
			// at 0 through 6 in ascending order appends; reordering these lines or the constants
			// would throw IndexOutOfBoundsException.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanbrown);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanbrownlocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanbrown_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanbrownlocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanbrownsmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0906144);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanbrownwarning);
	
			// The first package added is the first one takeImagePackage hands out.
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Second in hand-out order, with the blue-named drawables, built in the same slot
			// order.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanblue);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanbluelocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanblue_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanbluelocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanbluesmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0009BC3);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanbluewarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Third package, using the purple-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanpurple);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanpurplelocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanpurple_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanpurplelocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanpurplesmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0653180);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanpurplewarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Fourth package, using the red-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanred);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanredlocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanred_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanredlocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanredsmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0B8242B);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanredwarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Fifth package, using the pink-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanpink);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanpinklocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanpink_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanpinklocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanpinksmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0D33270);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanpinkwarning);
	
			mAvailableImages.add(images);
		}
		
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Sixth package, using the yellow-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanyellow);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanyellowlocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanyellow_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanyellowlocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanyellowsmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0D8C138);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanyellowwarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Seventh package, using the green-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmangreen);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmangreenlocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmangreen_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmangreenlocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmangreensmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0009156);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmangreenwarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Eighth package, using the magenta-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanmagenta);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanmagentalocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanmagenta_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanmagentalocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanmagentasmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0D22B8E);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanmagentawarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Ninth package, using the orange-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanorange);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanorangelocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanorange_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanorangelocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanorangesmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0D5842E);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanorangewarning);
	
			mAvailableImages.add(images);
		}
	
		{
			ArrayList<Integer> images = new ArrayList<Integer>(6);
			// Tenth and last package, using the aqua-named drawables.
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL, R.drawable.ilocmanaqua);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT, R.drawable.ilocmanaqualocate);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_NORMAL_AGPS, R.drawable.ilocmanaqua_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_CURRENT_AGPS, R.drawable.ilocmanaqualocate_agps);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_SMALL, R.drawable.ilocmanaquasmall);
			images.add(LocatorImageAndColorPool.LOCATOR_COLOR, 0xA0009FAC);
			images.add(LocatorImageAndColorPool.LOCATOR_IMAGE_WARNING, R.drawable.ilocmanaquawarning);
	
			// After ten takes with no returns, the pool is empty and the next take yields null.
			mAvailableImages.add(images);
		}
	}
	
	/**
	 * Removal and insertion at index 0, the only positions the pool's methods touch, are
	 * constant-time in a LinkedList.
	 */
	private List<List<Integer>> mAvailableImages = new LinkedList<List<Integer>>();
	
	/**
	 * Removes and returns the head package, or null when every package is out, so callers must
	 * handle null. For example, a fresh pool gives the brown package first, then the blue one.
	 */
	public List<Integer> takeImagePackage()
	{
		List<Integer> retval = null;
		
		if (mAvailableImages.size() > 0)
		{
			retval = mAvailableImages.remove(0);
		}
		
		return retval;
	}
	
	/**
	 * Pushes the package back at the head, so it is the next one taken. For example, take brown,
	 * take blue, return brown, and the next take gives brown again. The list is inserted without
	 * checking whether it came from this pool or is already in it.
	 */
	public void returnImagePackage(List<Integer> imagePackage)
	{
		mAvailableImages.add(0, imagePackage);
	}
}
