/*
 * Shows the server's voice list with play and favourite buttons and, in a second list, the rows
 * currently marked favourite. When the list arrives, the favourites stored in the local database
 * set each fetched row's flag by id. Tapping a favourite button flips the flag, redraws the row,
 * saves the entity and rebuilds the like list from the main adapter's rows.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AudioEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.KoranTranslationVoiceResponse;
import com.pelratec.earphone.ui.adapter.MusicAdapter;
import com.pelratec.widget.layout.SettingBar;

import java.util.ArrayList;
import java.util.List;

public class FindVoiceActivity extends AppActivity implements BaseAdapter.OnChildClickListener {
    private SettingBar mSbFindVoice;
    private RecyclerView mRvLikeList;
    private RecyclerView mRvList;
    private MusicAdapter musicAdapter;
    /**
     * Holds only the favourite rows; no child click listener is set on it, so its buttons do not
     * reach onChildClick.
     */
    private MusicAdapter likeAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_voice;
    }

    /**
     * rv_list shows the server's voice list, each row with play/pause and favourite buttons;
     * rv_like_list shows the favourite rows of it.
     */
    @Override
    protected void initView() {
        mSbFindVoice = findViewById(R.id.sb_find_voice);
        mRvLikeList = findViewById(R.id.rv_like_list);
        mRvList = findViewById(R.id.rv_list);
        musicAdapter = new MusicAdapter(this, true);
        musicAdapter.setOnChildClickListener(R.id.iv_player, this);
        musicAdapter.setOnChildClickListener(R.id.iv_favorite, this);
        mRvList.setAdapter(musicAdapter);
        likeAdapter = new MusicAdapter(this, false);
        mRvLikeList.setAdapter(likeAdapter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onChildClick(RecyclerView recyclerView, View childView, int position) {
        if (childView.getId() == R.id.iv_player) {
            // Play requests go to the main list's adapter only.
            musicAdapter.setSelectItem(position);
        }
        if (childView.getId() == R.id.iv_favorite) {
            AudioEntity item = musicAdapter.getItem(position);
            // The flip, redraw and save all happen before showLikes, which reads the flag from
            // this same entity to rebuild the like list.
            item.setFavorite(!item.isFavorite());
            musicAdapter.notifyItemChanged(position);
            BaseDatabase.getInstance(this).audioDao().insertAudio(item);
            showLikes();
        }
    }

    /**
     * One request with a large page size fetches the whole list at once, as on the Koran screen.
     */
    private int pageSize = 1000;
    /**
     * Page 1 is the first and, with the large page size, the only request.
     */
    private int pageNumber = 1;

    @Override
    protected void initData() {
        CommonRepository.mMediaRepository.voiceListMutableLiveData.observe(this, new Observer<List<KoranTranslationVoiceResponse.DataBean.ListBean>>() {
            @Override
            public void onChanged(List<KoranTranslationVoiceResponse.DataBean.ListBean> listBeans) {
                // Stored favourites are read again on each list delivery, so ids saved earlier,
                // including on the Koran screen, show as favourite here.
                List<String> favoriteIds = new ArrayList<>();
                for (AudioEntity favorite : BaseDatabase.getInstance(FindVoiceActivity.this).audioDao().getAllFavoriteAudio()) {
                    favoriteIds.add(favorite.getId());
                }
                List<AudioEntity> audioEntities = new ArrayList<>();
                for (KoranTranslationVoiceResponse.DataBean.ListBean listBean : listBeans) {
                    AudioEntity audioEntity = new AudioEntity(listBean.getId(), listBean.getName(), listBean.getUrl(), listBean.getDuration());
                    // A fetched row is a favourite when a stored favourite has its id.
                    audioEntity.setFavorite(favoriteIds.contains(audioEntity.getId()));
                    audioEntities.add(audioEntity);
                }
                // The data is set before showLikes because the like list is built from the
                // adapter's rows.
                musicAdapter.setData(audioEntities);
                showLikes();
            }
        });
        // The observer is attached first, then the request is made through the repository with
        // this activity passed along.
        CommonRepository.mMediaRepository.getVoiceList(pageSize, pageNumber, this);
    }

    /**
     * The like list shows the favourite rows of the voice list.
     */
    private void showLikes() {
        List<AudioEntity> likes = new ArrayList<>();
        // Favourite rows keep the main list's order, and the like list shares the same entity
        // objects.
        for (AudioEntity audioEntity : musicAdapter.getData()) {
            if (audioEntity.isFavorite()) {
                likes.add(audioEntity);
            }
        }
        likeAdapter.setData(likes);
    }

    /**
     * 当Activity 销毁的时候，释放播放器
     */
    @Override
    protected void onDestroy() {
        // Only the main adapter is released here.
        if (musicAdapter != null) {
            musicAdapter.release();
        }
        super.onDestroy();
    }
}
