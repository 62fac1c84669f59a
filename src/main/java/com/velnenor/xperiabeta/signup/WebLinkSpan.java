package com.velnenor.xperiabeta.signup;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * A custom ClickableSpan that has the ability to alter the text displayed for the link
 * shown in a TextView as well as at which URL the link will point.
 */
public class WebLinkSpan extends ClickableSpan {
    /**
     * These are resource ids, resolved when the span is applied or clicked, so the current
     * configuration's strings are used.
     */
    private final int mLinkTextResId;
    private final int mLinkUrlResId;

    /**
     * Instantiates a new WebLinkSpan link so the view link text, resId, and link URL resId,
     * that's contained in strings.xml, can be altered.
     *
     * @param linkTextResId text the user sees indicating what the link covers
     * @param linkUrlResId  text to the URL that the link points to
     */
    public WebLinkSpan(@StringRes int linkTextResId, @StringRes int linkUrlResId) {
        mLinkTextResId = linkTextResId;
        mLinkUrlResId = linkUrlResId;
    }

    @Override
    public void onClick(View view) {
        // Opens the URL with ACTION_VIEW, so an activity that handles that intent must be present.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(view.getResources().getString(mLinkUrlResId));
        intent.setData(uri);
        view.getContext().startActivity(intent);
    }

    /**
     * Applies the span to the given String
     *
     * @param r    resurces from where link information should be taken
     * @param text to which span should be applied`
     */
    public void applySpan(Resources r, SpannableString text) {
        // The link text must occur in text. Only its first occurrence gets the click and color
        // spans, both over the same range.
        String linkText = r.getString(mLinkTextResId);
        int startLink = text.toString().indexOf(linkText);
        text.setSpan(this, startLink, startLink + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(r.getColor(R.color.link)), startLink, startLink + linkText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
