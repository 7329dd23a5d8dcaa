/*
 * Same paging list as the Frontia variant, but each page is fetched over HTTP in an AsyncTask: the
 * caller's Adapter builds the URL for a page, parses the response text into items and binds rows.
 * Each load request cancels the previous task and starts a new one, so only the latest reply is
 * applied. Page 1 replaces the rows, later pages append, and a null list from a failed parse shows
 * a load-failure toast. nextPage advances only after a non-null result.
 */
package me.maxwin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.pridalin.zdllq.R;
import com.lanvevel.http.FAXHttpUtil;

import java.util.ArrayList;
import java.util.List;

public class ObjectXListView extends XListView{

	public interface Adapter<T>{
		public String getUrl(int page);
		public List<T> instanceNewList(String jsonResult) throws Exception;
		public View bindView(T data, View convertView);
	}
	
	public ObjectXListView(Context context) {
		super(context);
		init(context);
	}
	
	public ObjectXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ObjectXListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	int nextPage = 1;
	
	private void init(Context context) {
		setPullRefreshEnable(true);
		setPullLoadEnable(true);
	}
	
	public void reloadList(){
		nextPage = 1;
		innerAdapter.objects.clear();
		innerAdapter.notifyDataSetChanged();
		stopLoadMore();
		startLoadMore();
	}
	
	/**
	 * The element type lives only on the method, so the field keeps a wildcard type and each call
	 * may change it.
	 */
	public <T>void setAdapter(Adapter<T> adapter) {
		innerAdapter = new InnerAdapter<T>(adapter);
		super.setAdapter(innerAdapter);
		setXListViewListener(innerAdapter);
	}
	InnerAdapter<?> innerAdapter;
	
	class InnerAdapter<T> extends BaseAdapter implements IXListViewListener {
		ArrayList<T> objects = new ArrayList<T>();
		Adapter<T> adapter;
		public InnerAdapter(Adapter<T> adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public T getItem(int position) {
			return objects.get(position);
		}

		@Override
		public long getItemId(int position) {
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
			// A cancelled AsyncTask skips onPostExecute, so a reply from a superseded request
			// never reaches the list; this replaces the page check used in the Frontia variant.
			if(loadDataTask != null) loadDataTask.cancel(true);
			loadDataTask = new LoadDataTask();
			loadDataTask.execute();
		}
		
		InnerAdapter<T>.LoadDataTask loadDataTask;
		class LoadDataTask extends AsyncTask<Void, Void, List<T>>{

			@Override
			protected List<T> doInBackground(Void... params) {
				// nextPage is read on the worker thread when the task runs, not captured at
				// request time; onRefresh sets it to 1 before starting, so the fetch reads 1.
				String result = FAXHttpUtil.reqForGet(adapter.getUrl(nextPage));
				List<T> list = null;
				try {
					// A parse exception is only printed, leaving the list null so onPostExecute
					// reports a load failure.
					list = adapter.instanceNewList(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<T> datas) {
				stopRefresh();
				stopLoadMore();
				if(datas == null){
					Toast.makeText(getContext(), R.string.Commons_LoadFail, Toast.LENGTH_SHORT).show();
				}else{
					if(nextPage == 1) 
						objects.clear();
					if(datas.size()== 0){
						showNoMore();
					}else{
						objects.addAll(datas);
					}
					notifyDataSetChanged();
					// Advances even after an empty page, so the next load asks for the page after
					// it.
					nextPage++;
				}
			}
			@SuppressLint("NewApi")
			public void execute(){
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool
				// executor is used to keep loads parallel.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					super.execute();
				}else{
					super.executeOnExecutor(THREAD_POOL_EXECUTOR);
				}
			}
			
		}
	}

	
}
