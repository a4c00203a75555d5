/*
 * Lists Koran audio fetched from the server and lets the user play rows and mark favourites,
 * either one row at a time or all at once from the title bar's right button. Favourites already
 * stored in the local database are read once in initData and merged into the fetched list by id.
 * Favourite changes are written back with insertAudio and announced with a sticky
 * EventFavorite(true), which DeviceWorshipHomeActivity handles by reloading its favourite list.
 * initData attaches the LiveData observer first and then requests the list.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AudioEntity;
import com.pelratec.earphone.model.entity.EventFavorite;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.KoranTranslationVoiceResponse;
import com.pelratec.earphone.ui.adapter.MusicAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备敬佛经文界面
 * */
public class DeviceWorshipKoranActivity extends AppActivity implements BaseAdapter.OnChildClickListener {
    private RecyclerView mRvMusicList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_worship_koran;
    }

    @Override
    protected void initView() {
        mRvMusicList = findViewById(R.id.rv_music_list);
        musicAdapter = new MusicAdapter(this, true);
        musicAdapter.setOnChildClickListener(R.id.iv_player, this);
        musicAdapter.setOnChildClickListener(R.id.iv_favorite, this);
        mRvMusicList.setAdapter(musicAdapter);
    }

    @Override
    public void onRightClick(TitleBar titleBar) {
        super.onRightClick(titleBar);
        List<AudioEntity> data = musicAdapter.getData();
        // The right button switches between marking every row favourite and clearing every row.
        // isAll starts false, so the first press favourites all rows and the second clears them,
        // saving each row one at a time.
        if (isAll) {
            for (int i = 0; i < data.size(); i++) {
                AudioEntity audioEntity = data.get(i);
                audioEntity.setFavorite(false);
                BaseDatabase.getInstance(this).audioDao().insertAudio(audioEntity);
            }

            isAll = false;
        } else {
            for (int i = 0; i < data.size(); i++) {
                AudioEntity audioEntity = data.get(i);
                audioEntity.setFavorite(true);
                BaseDatabase.getInstance(this).audioDao().insertAudio(audioEntity);
            }

            isAll = true;
        }
        // The rows were changed in place, so a full refresh redraws every favourite icon.
        musicAdapter.notifyDataSetChanged();
        // 发送EventBus 消息
        EventBus.getDefault().postSticky(new EventFavorite(true));

    }

    /**
     * Decides which way the next title-bar press goes; it is not derived from the rows, so
     * favourites toggled one by one do not change it.
     */
    private boolean isAll;
    private MusicAdapter musicAdapter;

    @Override
    public void onChildClick(RecyclerView recyclerView, View childView, int position) {
        if (childView.getId() == R.id.iv_player) {
            musicAdapter.setSelectItem(position);
        }
        if (childView.getId() == R.id.iv_favorite) {
            // Flips the favourite flag on the adapter's own entity, redraws that row, then saves
            // the entity so the home screen's database query sees the change.
            AudioEntity item = musicAdapter.getItem(position);
            item.setFavorite(!item.isFavorite());
            musicAdapter.notifyItemChanged(position);
            BaseDatabase.getInstance(this).audioDao().insertAudio(item);
            // 发送EventBus 消息
            EventBus.getDefault().postSticky(new EventFavorite(true));
        }

    }

    /**
     * One request with pageSize 1000 and page 1 loads the whole list at once.
     */
    private int pageSize = 1000;
    private int pageNumber = 1;

    @Override
    protected void initData() {

        // Favourites are read here, before the request, and the observer keeps this list, so
        // favourite edits made later on this screen are not re-read when a new list arrives.
        List<AudioEntity> allFavoriteAudio = BaseDatabase.getInstance(this).audioDao().getAllFavoriteAudio();

        CommonRepository.mMediaRepository.koranListMutableLiveData.observe(this, new Observer<List<KoranTranslationVoiceResponse.DataBean.ListBean>>() {
            @Override
            public void onChanged(List<KoranTranslationVoiceResponse.DataBean.ListBean> listBeans) {

                List<AudioEntity> audioEntities = new ArrayList<>();


                for (int i = 0; i < listBeans.size(); i++) {
                    KoranTranslationVoiceResponse.DataBean.ListBean listBean = listBeans.get(i);
                    String id = listBean.getId();
                    String name = listBean.getName();
                    String url = listBean.getUrl();
                    int duration = listBean.getDuration();

                    audioEntities.add(new AudioEntity(id, name, url, duration));
                }

                // With no stored favourites the fetched rows are shown as they are; otherwise
                // stored entities replace fetched rows that have the same id.
                if (!allFavoriteAudio.isEmpty()) {
                    List<AudioEntity> resultList = mergeData(audioEntities, allFavoriteAudio);
                    musicAdapter.setData(resultList);
                } else {
                    musicAdapter.setData(audioEntities);
                }
            }
        });
        CommonRepository.mMediaRepository.getKoranList(pageSize, pageNumber, this);
    }

    /**
     * 合并list
     */
    public List<AudioEntity> mergeData(List<AudioEntity> firstList, List<AudioEntity> secondList) {
        // Merges by id, with the LinkedHashMap keeping the first list's order. A second-list
        // entity whose id already exists replaces that entry in place, new ids are appended, and
        // null entries or null ids are dropped. Example: first [a, b, c] and second [b', d] give
        // [a, b', c, d]. A null list yields a copy of the other list.
        if (firstList == null) {
            return secondList == null ? new ArrayList<>() : new ArrayList<>(secondList);
        }
        if (secondList == null) {
            return new ArrayList<>(firstList);
        }

        Map<String, AudioEntity> uniqueEntities = new LinkedHashMap<>();

        // 将第一个列表的数据放入Map
        for (AudioEntity entity : firstList) {
            if (entity != null && entity.getId() != null) {
                uniqueEntities.put(entity.getId(), entity);
            }
        }

        // 处理第二个列表的数据，相同id则替换
        for (AudioEntity entity : secondList) {
            if (entity != null && entity.getId() != null) {
                uniqueEntities.put(entity.getId(), entity);
            }
        }

        return new ArrayList<>(uniqueEntities.values());
    }

    /**
     * 当Activity 销毁的时候，释放播放器
     */
    @Override
    protected void onDestroy() {
        // Frees the adapter's player when the screen goes away.
        if (musicAdapter != null) {
            musicAdapter.release();
        }
        super.onDestroy();
    }
}
