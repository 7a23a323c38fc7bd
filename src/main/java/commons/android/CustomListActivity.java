/*
 * A base list screen that adds paging, swipe navigation and a temporary operation bar around a
 * ListView, while subclasses supply the header, the adapter and the page loading. onCreate
 * inflates the layout, attaches the header and footer, calls setCustomListAdapter and then getList
 * for page 1. The first, refresh and last buttons and horizontal flings each set amtDirection and
 * call getList with a target page. displayPageInfos and displayAnimation read page, pageCount and
 * amtDirection, for a subclass to call once a page has loaded. Touching the list shows the
 * operation bar, and a timer hides it five seconds after the finger lifts.
 */
package commons.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevo.android.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定制列表显示类
 */
public class CustomListActivity extends ListActivity implements View.OnClickListener, View.OnTouchListener {
	
	protected ListView list;
	private GestureDetector gestureDetector = null;
	
	protected View listHeader;
	private View listFooter;
	
	private TextView pageStr;
	private TextView turnPageTip;
	/**
	 * Holds one of "none", "left", "right" or "up". It is set just before getList and put back to
	 * "none" by displayAnimation.
	 */
	protected String amtDirection = "none";	//动画方向
	
	private LinearLayout opArea;
	private LinearLayout firstPage;
	private LinearLayout refresh;
	private LinearLayout lastPage;
	
	/**
	 * closeOpArea and task are created on finger-up and cancelled and nulled together on
	 * finger-down, so at most one hide is pending at a time.
	 */
	private Timer closeOpArea;
	private long lastFlingTime;
	
	private TimerTask task;
	
	protected ArrayList<String> admins;
	
	/**
	 * Both values are 1-based. This class only reads them, except onResume, which resets page to
	 * 1. Until they change, the first-page and last-page checks treat the list as a single page.
	 */
	protected int page = 1;
	protected int pageCount = 1;
	
	protected boolean refreshBackground = false;
	
	/**
	 * This handler is bound to the thread that builds the activity, so the timer thread can post
	 * message 1 here and opArea is hidden on that thread instead.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				opArea.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		// Any failure during setup is caught and printed, and the activity stays open with
		// whatever was already set up.
		try{
			super.onCreate(icicle);

			setContentView(R.layout.list);
			list = getListView();
			list.setOnTouchListener(this);
			
			/*
			 * 设置列表头，页码信息默认隐藏
			 */
			listHeader = getCustomListHeader();
			pageStr = (TextView)listHeader.findViewById(R.id.pageStr);
			pageStr.setVisibility(View.GONE);
			// The header is added before setCustomListAdapter runs, because on older Android
			// versions addHeaderView throws once an adapter is set.
			list.addHeaderView(listHeader);
			
			/*
			 * 列表尾增加翻页提示
			 */
			listFooter = LayoutInflater.from(this).inflate(R.layout.list_footer, list, false);
			turnPageTip = (TextView)listFooter.findViewById(R.id.turnPageTip);
			list.addFooterView(listFooter);
			
			/*
			 * 设置适配器
			 */
			setCustomListAdapter();
			
			/*
			 * 获取翻页手势识别器
			 */
			gestureDetector = new GestureDetector(this, new CustomGestureListener());
			
			/*
			 * 操作区
			 */
			opArea = (LinearLayout)findViewById(R.id.opArea);
			firstPage = (LinearLayout)findViewById(R.id.firstPage);
			firstPage.setOnClickListener(this);
			refresh = (LinearLayout)findViewById(R.id.refresh);
			refresh.setOnClickListener(this);
			lastPage = (LinearLayout)findViewById(R.id.lastPage);
			lastPage.setOnClickListener(this);
			
			/*
			 * 为列表项注册菜单
			 */
			registerForContextMenu(list);
			
			getList(page);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 得到list的头布局文件
	 */
	protected View getCustomListHeader(){
		// The header is inflated against list without being attached to it. An override must still
		// return a view containing pageStr, because onCreate looks it up.
		return LayoutInflater.from(this).inflate(R.layout.list_header, list, false);
	}
	
	/**
	 * 设定列表适配器
	 */
	protected void setCustomListAdapter(){
		return;
	}
	
	@Override
	public void onClick(View v) {
		// The last-page button jumps straight to pageCount and the first-page button to page 1,
		// each using the same slide direction as a swipe toward that end.
		if(this.lastPage.equals(v)){
			if(this.page==this.pageCount){
				Toast.makeText(this, "已经是最后一页…", Toast.LENGTH_SHORT).show();
			}
			else{
				this.amtDirection = "left";
				this.getList(this.pageCount);
			}
		}
		else if(this.firstPage.equals(v)){
			if(this.page==1){
				Toast.makeText(this, "已经是第一页…", Toast.LENGTH_SHORT).show();
			}
			else{
				this.amtDirection = "right";
				this.getList(1);
			}
		}
		else if(this.refresh.equals(v)){
			// Refresh reloads the current page and slides the list in from below.
			this.amtDirection = "up";
			this.getList(this.page);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		try{
			System.currentTimeMillis();
			long lastFlingTime = this.lastFlingTime;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so the ListView still scrolls and handles item clicks after the gesture
		// detector has seen the event.
		if(list.equals(v)){
			if(this.opArea.getVisibility()==View.GONE){
				this.opArea.setVisibility(View.VISIBLE);
			}
			this.gestureDetector.onTouchEvent(event);
			// Example: a touch at 0 s shows the bar and cancels any pending hide. Lifting the
			// finger at 2 s schedules the hide for 7 s, unless another touch comes first.
			if(event.getAction()==MotionEvent.ACTION_UP){
				if(task==null){
					task = new TimerTask() {
						
						@Override
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					};
				}
				// A Timer is scheduled only when none exists. A TimerTask can be scheduled only
				// once, so the finger-down branch discards both and a new pair is made on the next
				// finger-up.
				if(closeOpArea==null){
					closeOpArea = new Timer();
					closeOpArea.schedule(task, 5000);
				}
			}
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(this.closeOpArea!=null){
					this.task.cancel();
					this.task = null;
					this.closeOpArea.cancel();
					this.closeOpArea = null;
				}
			}
		}
		return false;
	}
	
	class CustomGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Distances are in pixels from getX. A rightward move of more than 150, such as from
			// 100 to 300, goes back a page, and a leftward move of more than 150 goes forward.
			// Speed and vertical movement are ignored.
			int flingLength = 150;
			if (e2.getX() - e1.getX() > flingLength) {
				//到首页
				if(page == 1){
					Toast.makeText(CustomListActivity.this, "已经是第一页…", Toast.LENGTH_SHORT).show();
				}
				//前一页
				else{
					amtDirection = "right";
					getList(page-1);
				}
				
				lastFlingTime = System.currentTimeMillis();
			}
			if (e1.getX() - e2.getX() > flingLength) {
				//最后一页
				if(page == pageCount){
					Toast.makeText(CustomListActivity.this, "已经是最后一页…", Toast.LENGTH_SHORT).show();
				}
				//下一页
				else{
					amtDirection = "left";
					getList(page+1);
				}
				
				lastFlingTime = System.currentTimeMillis();
			}
			return false;
		}
	 }
	
	/**
	 * Subclasses load the given page here; the base class does nothing.
	 */
	protected void getList(int page){}
	
	/**
	 * 这个方法一般在获得列表页数等不为默认值的数据后执行
	 */
	protected void displayPageInfos(){
		/*
		 * 显示页信息
		 */
		this.pageStr.setText(this.page + "/" + this.pageCount);
		// Example: with page 2 and pageCount 5 the header reads "2/5".
		this.pageStr.setVisibility(TextView.VISIBLE);
		this.turnPageTip.setVisibility(View.VISIBLE);
		
		/*
		 * 显示首尾页的操作按钮
		 */
		this.firstPage.setVisibility(View.VISIBLE);
		this.lastPage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses displayPageInfos, hiding every paging element it shows.
	 */
	protected void hiddenPageInfos(){
		//隐藏页信息
		this.pageStr.setVisibility(View.GONE);
		//隐藏翻页提示
		this.turnPageTip.setVisibility(View.GONE);
		
		//隐藏首尾页的操作按钮
		this.firstPage.setVisibility(View.GONE);
		this.lastPage.setVisibility(View.GONE);
	}
	
	/**
	 * 执行具体的动画效果
	 */
	protected void displayAnimation(){
		// Each animation moves the list by its own size over 350 ms. "left" slides it in from the
		// right edge, "right" from the left edge, and "up" from below.
		if(this.amtDirection.equals("left")){
			//首先设置list不可见，即触发消失
			list.setVisibility(ListView.GONE);
			
			Animation amt = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF,1.0f, 
					Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF,0.0f);
			amt.setDuration(350);
			list.startAnimation(amt);
			
			//使动画调用完毕后，就设置list可见，显示出动画来
			list.setVisibility(ListView.VISIBLE);
		}
		else if(this.amtDirection.equals("right")){
			//首先设置list不可见，即触发消失
			list.setVisibility(ListView.GONE);
			
			Animation amt = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF,-1.0f, 
					Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF,0.0f);
			amt.setDuration(350);
			list.startAnimation(amt);
			
			//使动画调用完毕后，就设置list可见，显示出动画来
			list.setVisibility(ListView.VISIBLE);
		}
		else if(this.amtDirection.equals("up")){
			//首先设置list不可见，即触发消失
			list.setVisibility(ListView.GONE);
			
			Animation amt = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF,0.0f, 
					Animation.RELATIVE_TO_SELF,1.0f, 
					Animation.RELATIVE_TO_SELF,0.0f);
			amt.setDuration(350);
			list.startAnimation(amt);
			
			//使动画调用完毕后，就设置list可见，显示出动画来
			list.setVisibility(ListView.VISIBLE);
		}
		// Resetting the direction means a later call with no new navigation leaves the list still.
		this.amtDirection = "none";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/*
		 * 如果需要刷新，就刷新，立即刷新
		 */
		PropAdapter pa = new PropAdapter(this);
		// A non-null "needRefresh" value reloads page 1. The key is then removed and committed, so
		// the flag is cleared for later resumes.
		if(pa.getString("needRefresh")!=null){
			page = 1;
			getList(page);
			
			pa.remove("needRefresh");
			pa.commit();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
