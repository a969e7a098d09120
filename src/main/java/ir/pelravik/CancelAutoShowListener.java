/*
 * Dialog cancel listener whose only effect is setting the given VideoAdLoader's autoShow flag to
 * false.
 */
package ir.pelravik;

import android.content.DialogInterface;

final class CancelAutoShowListener implements DialogInterface.OnCancelListener {
	final VideoAdLoader loader;

	CancelAutoShowListener(VideoAdLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		loader.autoShow = false;
	}
}
