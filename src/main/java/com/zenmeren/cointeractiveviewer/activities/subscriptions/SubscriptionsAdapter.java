/*
 * Lists a library's subscriptions as rows in an Android list, one row per subscription.
 * populateAdapter copies the subscriptions from the Library into a local list, and the BaseAdapter
 * methods read that list. getView reuses a recycled row when it can, or inflates and themes a new
 * one. It then fills the row from the subscription at that position. Taps on the price, terms and
 * privacy texts go to the optional ISubscriptionClickListener together with that row's
 * subscription.
 */
package com.zenmeren.cointeractiveviewer.activities.subscriptions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.menu.listeners.ISubscriptionClickListener;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;

/**
 * Lint's NewApi check is silenced for the class; the one newer call, setBackground, is guarded by
 * a version check in getView.
 */
@SuppressLint("NewApi")
public class SubscriptionsAdapter extends BaseAdapter {
	
	/**
	 * The adapter's own snapshot of the subscriptions: empty until populateAdapter runs, and
	 * rebuilt whole by it; getCount, getItem and getItemId all index into it.
	 */
	private ArrayList<LibrarySubscription> m_alSubscriptions = new ArrayList<>();
		
	/**
	 * Used as a Context for the layout inflater and for resources when building rows.
	 */
	private Activity m_Context;
	
	/**
	 * Source of both the subscription data and the toolbar tint and background colors used to
	 * theme each row.
	 */
	private Library m_Library;
	
	/**
	 * Caches the row's TextViews in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class MenuSubscriptionViewHolder{
		
		TextView title;
		TextView price;
		TextView description;
        TextView usageTerms;
        TextView privacyPolicy;
		
	}	
	
	/**
	 * The list stays empty after construction; callers must call populateAdapter and then
	 * notifyDataSetChanged before any rows appear.
	 */
	public SubscriptionsAdapter(Activity context, Library library){
		m_Context = context;
		m_Library = library;
	}
	
	/**
	 * Clearing first means repeated calls replace the contents and don't append duplicates; the
	 * library is read again on every call.
	 */
	public void populateAdapter(){
		m_alSubscriptions.clear();
		m_alSubscriptions.addAll(m_Library.getAllSubscriptions());
	}

    /**
     * Optional: when null, the click handlers set in getView do nothing.
     */
    private ISubscriptionClickListener listener;

    public ISubscriptionClickListener getListener() {
        return listener;
    }

    public void setListener(ISubscriptionClickListener listener) {
        this.listener = listener;
    }

	@Override
	public int getCount() {
		return m_alSubscriptions.size();
	}

	@Override
	public Object getItem(int position) {
		return m_alSubscriptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the subscription's hashCode widened to long, not its position.
		return m_alSubscriptions.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		MenuSubscriptionViewHolder holder = null;
		
		// The instanceof test also rejects a recycled view with no tag or a foreign tag, so such
		// views are inflated again.
		if(convertView != null && convertView.getTag() instanceof MenuSubscriptionViewHolder){
			
			holder = (MenuSubscriptionViewHolder) convertView.getTag();
			
		}
		else{
			
			LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_menu_suscription, null);
			
			holder = new MenuSubscriptionViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.menu_item_suscription_title);
			holder.price = (TextView) convertView.findViewById(R.id.menu_item_suscription_price);
			holder.description = (TextView) convertView.findViewById(R.id.menu_item_suscription_description);
            holder.usageTerms = (TextView) convertView.findViewById(R.id.menu_item_usage_terms_url);
            holder.privacyPolicy = (TextView) convertView.findViewById(R.id.menu_item_privacy_policy_url);
			
			// Configuración de la apariencia de los componentes de texto.
            holder.privacyPolicy.setText(I18nUtils.getTranslatedResource(R.string.TR_POLITICA_DE_PRIVACIDAD));
            holder.usageTerms.setText(I18nUtils.getTranslatedResource(R.string.TR_TERMINOS_DE_USO));

            holder.title.setTextColor(m_Library.getThemeToolbarTintColor());
            holder.price.setTextColor(m_Library.getThemeToolbarTintColor());
			
			// The cast needs bg_border_button to be a shape drawable. A 1-pixel stroke in the tint
			// color and a fill in the toolbar background color give the price its button look.
			GradientDrawable bgButton = (GradientDrawable) m_Context.getResources().getDrawable(R.drawable.bg_border_button);
			
			bgButton.setStroke(1, m_Library.getThemeToolbarTintColor());
			bgButton.setColor(m_Library.getThemeToolbarBackgroundColor());
			
			// setBackground exists only from API 16; older devices take the deprecated
			// setBackgroundDrawable path.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	             holder.price.setBackground(bgButton);
			} else {
				holder.price.setBackgroundDrawable(bgButton);
			}
			
			convertView.setTag(holder);
		}
		
		final LibrarySubscription item = (LibrarySubscription) getItem(position);
		
		if(item != null){
			
			holder.title.setText(StringUtils.getStringNullSafe(item.getName()));
			holder.price.setText(item.getPriceString());
			holder.description.setText(item.getSubscriptionDescription());

            // With both URLs null the two links are GONE and take no space. With only one URL
            // null, that link is INVISIBLE and keeps its slot, so the other link stays in place.
            // For example, terms present and privacy null gives privacy INVISIBLE and terms
            // VISIBLE.
            if (item.getPrivacyPolicyUrl() == null && item.getUsageTermsUrl() == null) {
                holder.privacyPolicy.setVisibility(View.GONE);
                holder.usageTerms.setVisibility(View.GONE);
            } else {
                holder.privacyPolicy.setVisibility(item.getPrivacyPolicyUrl() == null ? View.INVISIBLE : View.VISIBLE);
                holder.usageTerms.setVisibility(item.getUsageTermsUrl() == null ? View.INVISIBLE : View.VISIBLE);
            }

            // Listeners are set again on every bind because a recycled row must report its current
            // subscription. Each new listener replaces the previous one and captures this
            // position's item.
            holder.price.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    if(listener != null) {
                        listener.onSubscriptionMenuClickListener(item);
                    }
				}
			});

            holder.usageTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null) {
                        listener.onSubscriptionUsageTermsClickListener(item);
                    }
                }
            });

            holder.privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null) {
                        listener.onSubscriptionPrivacyPolicyClickListener(item);
                    }
                }
            });
		}
		
		return convertView;
	}
}
