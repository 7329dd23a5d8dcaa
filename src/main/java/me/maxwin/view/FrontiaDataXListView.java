/*
 * Pages FrontiaData records into an XListView: the caller's Adapter supplies a query for each page
 * number and binds each record to a row. setAdapter wraps it in InnerAdapter, which is both the
 * list adapter and the pull listener; pull-to-refresh resets to page 1 and load-more asks for
 * nextPage. Replies for page 1 replace the rows, later pages append, and nextPage advances only on
 * a non-null reply. nextPage is shared by the view and the inner adapter.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;

import java.util.ArrayList;
import java.util.List;

public class FrontiaDataXListView extends XListView{

	public interface Adapter{
		public FrontiaQuery getQuery(int page);
		public View bindView(FrontiaData data, View convertView);
	}
	
	public FrontiaDataXListView(Context context) {
		super(context);
		init(context);
	}
	
	public FrontiaDataXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FrontiaDataXListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	int nextPage = 1;
	
	private void init(Context context) {
		setPullRefreshEnable(true);
		setPullLoadEnable(true);
	}
	
	/**
	 * Needs setAdapter first, since innerAdapter is null until then; clears rows immediately,
	 * unlike a pull refresh.
	 */
	public void reloadList(){
		nextPage = 1;
		innerAdapter.objects.clear();
		innerAdapter.notifyDataSetChanged();
		stopLoadMore();
		startLoadMore();
	}
	
	public void setAdapter(Adapter adapter) {
		innerAdapter = new InnerAdapter(adapter);
		super.setAdapter(innerAdapter);
		setXListViewListener(innerAdapter);
	}
	InnerAdapter innerAdapter;
	
	class InnerAdapter extends BaseAdapter implements IXListViewListener {
		ArrayList<FrontiaData> objects = new ArrayList<>();
		Adapter adapter;
		public InnerAdapter(Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public FrontiaData getItem(int position) {
			return objects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot distinguish items.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return adapter.bindView(getItem(position), convertView);
		}

		@Override
		public void onRefresh() {
			nextPage = 1;
			onLoadMore();
		}

		@Override
		public void onLoadMore() {
			// The requested page is captured so a late reply can be recognised: if page 2 is
			// pending and a refresh sets nextPage to 1, the page-2 reply sees 2 != 1 and is
			// dropped. Failures are not filtered this way.
			final int page = nextPage;
			FrontiaStorageListener.DataInfoListener listener = new FrontiaStorageListener.DataInfoListener(){

				@Override
				public void onSuccess(List<FrontiaData> datas) {
					if (page != nextPage) return;// 已刷新或已加载过此页的旧回复
					stopRefresh();
					stopLoadMore();
					if(datas == null){
						Toast.makeText(getContext(), R.string.Commons_LoadFail, Toast.LENGTH_SHORT).show();
					}else{
						// Rows are cleared only when page 1 arrives, so a pull refresh keeps old
						// rows visible until the reply.
						if(nextPage == 1) 
							objects.clear();
						// An empty page shows the end marker but nextPage still advances.
						if(datas.size()== 0){
							showNoMore();
						}else{
							objects.addAll(datas);
						}
						notifyDataSetChanged();
						nextPage++;
					}
				}

				@Override
				public void onFailure(int errCode, String errMsg) {
					stopRefresh();
					stopLoadMore();
					Toast.makeText(getContext(), R.string.Commons_LoadFail, Toast.LENGTH_SHORT).show();
				}
				
			};

			FrontiaStorageHelper.findData(adapter.getQuery(nextPage), listener);
		}
		
	}

	
}
