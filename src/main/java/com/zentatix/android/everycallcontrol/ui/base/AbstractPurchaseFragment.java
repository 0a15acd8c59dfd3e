/*
 * Base for purchase fragments that adds an extra key, built from the canonical name of
 * MySubscriptions, and a public origin string that is null until assigned.
 */
package com.zentatix.android.everycallcontrol.ui.base;

import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;

import unnamed.BaseViewModel;

public abstract class AbstractPurchaseFragment<T extends BaseViewModel> extends BaseFragment<T> {

	public static final String ORIGIN_EXTRA = MySubscriptions.class.getCanonicalName() + ".EXTRA_ORIGIN";

	public String origin = null;
}
