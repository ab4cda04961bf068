/*
 * Shows the app's fixed about text: it sets the layout, the title and the back control, then puts
 * the string from content into the text view.
 */
package com.belnevia.Exercise.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.belnevia.Exercise.R;

public class AboutActivity extends BaseActivity {

    private TextView text;

    /**
     * Fixed multi-line text in Chinese. Sections are separated by blank lines and each heading
     * starts with a dash, and the view shows it exactly as written.
     */
    private String content = "—《一课一练》官方出品\n" +
            "示例出版机构与示例软件工作室联合推出的官方产品。\n" +
            "\n" +
            "—与教材同步的教辅\n" +
            "标准的全套录音，特别强化听、说训练，是您的孩子成为英语明星的必备之选\n" +
            "\n" +
            "—便捷实用更有趣\n" +
            "告别磁带和光盘，操作简便、携带方便，充分利用孩子的碎片时间\n" +
            "\n" +
            "—让孩子们主动学起来\n" +
            "孩子的体验好，寓教于乐印象深刻，学起来更轻松，学习更高效\n";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(getString(R.string.about));
        setBack();
        text = (TextView) findViewById(R.id.text);
        text.setText(content);
    }
}
