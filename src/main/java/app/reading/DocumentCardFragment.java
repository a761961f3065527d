/*
 * Shows one document as a card with a cover, title, lock icon and level, and forwards taps on the
 * card and its dismiss button to a CardActionListener as the primary and secondary actions. A
 * document can be given before or after the view exists: setDocument stores it, and either
 * setDocument or onCreateView binds it into the views. Until a document is bound, a placeholder
 * stands in for the card.
 */
package app.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.ListDocument;

import app.content2.ViewUtils;
import app.content2.MediaCache;

public class DocumentCardFragment extends Fragment {

    /**
     * Read at tap time, so it can be set or replaced at any point; when null, taps do nothing.
     */
    private CardActionListener listener;

    private ImageView coverImage;
    private TextView titleText;
    private ImageView lockIcon;
    private TextView levelText;
    private View cardView;

    private View placeholderView;

    /**
     * Kept so that a document set before onCreateView can be bound once the views are inflated.
     */
    private ListDocument document;

    private void onCardClicked(View v) {
        if (listener != null) {
            listener.onPrimaryAction();
        }
    }

    private void onDismissClicked(View v) {
        if (listener != null) {
            listener.onSecondaryAction();
        }
    }

    public static DocumentCardFragment newInstance() {
        return new DocumentCardFragment();
    }

    private void showPlaceholderCover() {
        coverImage.setScaleType(ImageView.ScaleType.CENTER);
        coverImage.setImageResource(R.drawable.cover_placeholder);
    }

    /**
     * The card goes INVISIBLE rather than GONE, so it keeps its layout space while the placeholder
     * is shown.
     */
    private void setLoadingState(boolean isLoading) {
        placeholderView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        cardView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Tries three sources in turn: a cached bitmap, then the document's large image URL, then the
     * bundled placeholder. With no context it returns early and leaves the cover as it was.
     */
    private void loadCoverImage(Context ctx, ListDocument document) {
        if (ctx == null) {
            return;
        }

        Bitmap bitmap = MediaCache.getInstance(ctx).getBitmap(document);

        if (bitmap != null) {
            // A real cover fills the view by cropping, while the placeholder drawable is centred
            // unscaled.
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverImage.setImageBitmap(bitmap);
        }
        else {
            String url = document.getLargeImageUrl();
            if (url != null) {
                ViewUtils.loadImageInto(coverImage, url);
            }
            else {
                showPlaceholderCover();
            }
        }
    }

    private void bindDocument(Context ctx, ListDocument document) {
        // Clears the loading state before any field is filled, so a document set after onCreateView replaces
        // the placeholder.
        setLoadingState(false);

        titleText.setText(document.getTitle());

        loadCoverImage(ctx, document);

        // INVISIBLE keeps the icon's space, so unlocked cards keep the same layout as locked ones.
        lockIcon.setVisibility(document.isLocked() ? View.VISIBLE : View.INVISIBLE);

        levelText.setText(document.getLevel());
        // The level colour comes from the document and needs a context to resolve it.
        levelText.setTextColor(document.getColor(ctx));
    }

    public void setDocument(ListDocument document) {
        this.document = document;

        FragmentActivity activity = getActivity();

        // If this check fails, the document is only stored, and onCreateView binds it when the view is
        // created.
        if (activity != null && isAdded()) {
            bindDocument(activity, document);
        }
    }

    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_card_fragment, container, false);

        Context ctx = view.getContext();

        titleText = view.findViewById(R.id.cardTitle);
        coverImage = view.findViewById(R.id.coverImage);
        lockIcon = view.findViewById(R.id.lockedIcon);
        levelText = view.findViewById(R.id.levelLabel);
        placeholderView = view.findViewById(R.id.placeholderContainer);

        cardView = view.findViewById(R.id.cardContainer);

        cardView.setOnClickListener(v -> onCardClicked(v));
        view.findViewById(R.id.actionDismiss).setOnClickListener(v -> onDismissClicked(v));

        // A document set before the view existed is bound here. Without one, the card stays hidden
        // behind the placeholder until setDocument is called.
        if (document != null) {
            bindDocument(ctx, document);
        }
        else {
            setLoadingState(true);
        }

        return view;
    }
}
