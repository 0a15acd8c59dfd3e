package com.seltavio.cca.core.configuration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zentatix.android.everycallcontrol.R;

import java.util.EnumSet;
import java.util.Set;

import unnamed.AppContext;

/**
 * App-wide constant enums.
 */
public class Constants {

	private Constants() {
	}

	/**
	 * Kind of an event or of what a rule applies to.
	 */
	public enum ContentType {
		CALL,
		SMS,
		MMS;

		/** The types as a bit mask, one bit per ordinal. */
		public static int toMask(Set<ContentType> types) {
			int mask = 0;
			if (types == null) return mask;
			for (ContentType type : types) {
				mask |= 1 << type.ordinal();
			}
			return mask;
		}

		/** The types of a bit mask made by {@link #toMask(Set)}. */
		public static EnumSet<ContentType> fromMask(int mask) {
			EnumSet<ContentType> types = EnumSet.noneOf(ContentType.class);
			for (ContentType type : values()) {
				if ((mask & (1 << type.ordinal())) != 0) types.add(type);
			}
			return types;
		}
	}

	/**
	 * Which list a rule belongs to.
	 */
	public enum PermissionType {
		BLACK_LIST,
		WHITE_LIST,
		UNSPECIFIED
	}

	/**
	 * What is done with a blocked call. DEFAULT, on a rule, stands for the mode chosen for the line.
	 */
	public enum BlockMode {
		DEFAULT(R.string.block_mode_default),
		IGNORE(R.string.block_mode_ignore),
		PICKUP_HANGUP(R.string.block_mode_pickup_hangup),
		VOICE_MAIL(R.string.block_mode_voice_mail);

		private final int descriptionRes;

		BlockMode(int descriptionRes) {
			this.descriptionRes = descriptionRes;
		}

		/** The string id naming this mode. */
		public Integer getDescriptionRes() {
			return descriptionRes;
		}

		/** The mode stored under the given value, DEFAULT for an unknown one. */
		public static BlockMode fromValue(int value) {
			for (BlockMode mode : values()) {
				if (mode.ordinal() == value) return mode;
			}
			return DEFAULT;
		}

		/** The mode chosen for the first line; IGNORE while none is chosen. */
		public static BlockMode getPrimary() {
			BlockMode mode = fromValue(Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE.getInt());
			return mode == DEFAULT ? IGNORE : mode;
		}

		public static void setPrimary(BlockMode mode) {
			Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE.set(mode.ordinal());
		}

		/** The mode for a call that comes while another call is going on; DEFAULT follows the first line. */
		public static BlockMode getSecondLine() {
			return fromValue(Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE_SECOND_LINE.getInt());
		}

		public static void setSecondLine(BlockMode mode) {
			Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE_SECOND_LINE.set(mode.ordinal());
		}

		/** The mode that is carried out: DEFAULT gives the first line's mode. */
		public BlockMode resolve() {
			return this == DEFAULT ? getPrimary() : this;
		}
	}

	/**
	 * Which list wins when a number is on both.
	 */
	public enum BlockingPriority {
		BLOCK_LIST(R.string.data_blocking_priority_block_list),
		ALLOW_LIST(R.string.data_blocking_priority_allow_list);

		private final int titleRes;

		BlockingPriority(int titleRes) {
			this.titleRes = titleRes;
		}

		/** The name of the choice for the settings spinner. */
		public int getTitleRes() {
			return titleRes;
		}

		public static BlockingPriority getCurrent() {
			int value = Preferences.Option.BLOCKING_CONFLICT_PRIORITY.getInt();
			return value == ALLOW_LIST.ordinal() ? ALLOW_LIST : BLOCK_LIST;
		}

		public static void setCurrent(BlockingPriority priority) {
			Preferences.Option.BLOCKING_CONFLICT_PRIORITY.set(priority.ordinal());
		}
	}

	/**
	 * State of the community list download: UNKNOWN until a server sync has brought the list
	 * (DOWNLOADED) or failed to (FAILED).
	 */
	public enum CommunityDownloadStatus {
		UNKNOWN,
		DOWNLOADED,
		FAILED
	}

	/**
	 * Feature switches of this build.
	 */
	public static class Features {

		private Features() {
		}

		/** The leave-a-review prompt is offered: an app store can show the app's page. */
		public static boolean isReviewPromptEnabled() {
			Context context = AppContext.getContext();
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			return market.resolveActivity(context.getPackageManager()) != null;
		}

		/** Blocking of spam texts is offered (in the interview): the device handles SMS. */
		public static boolean isSpamTextSupported() {
			return AppContext.isSmsBlockingSupported();
		}
	}

	/**
	 * The build flavour.
	 */
	public static class Flavor {

		private Flavor() {
		}

		/** Appended to the version label on the About screen: "" for the store build, " (debug)" for a debuggable one. */
		public static String getSuffix() {
			return AppContext.isDebuggable() ? " (debug)" : "";
		}
	}
}
