/*
 * Holds the FAQ question and answer lists shown to users: a default set, a Japanese set, and a
 * reference to whichever one is active. initQA fills both sets with built-in content and picks the
 * active one from a country code. updateQA then replaces each set from the server capabilities
 * JSON in AppInfo.appCaps, when that JSON has usable entries, and picks the active set again from
 * the stored locale. Since qaArrayCurrent only points at one of the two arrays, it has to be
 * pointed again whenever either array is replaced.
 */
package com.velnetia.meshcanvas.models;

import com.velnetia.meshcanvas.Main;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QnAInfo {

    public static class QAItem {
        public String question;
        public String answer;

        public QAItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    public static QAItem[] qaArrayDefault;
    public static QAItem[] qaArrayJP;
    /**
     * Refers to qaArrayDefault or qaArrayJP and does not copy it, so after either source array is
     * replaced this still points at the old one until setCurrentQA runs.
     */
    public static QAItem[] qaArrayCurrent;

    /**
     * Runs the default set first and then the Japanese set. Each updateQAContent call ends with
     * setCurrentQA, so the active set is chosen twice, and only the second choice sees both
     * updated arrays.
     */
    public static void updateQA() {
        updateQAContent("qa_default");
        updateQAContent("qa_jp");
    }

    /**
     * QA_TYPE is both the key read from appCaps and the choice of which array to replace. A
     * missing key, an empty array, or any entry without a string "q" or "a" leaves the existing
     * array untouched, because items is assigned only after the whole loop succeeds. Any key other
     * than the two cases below is parsed and then discarded.
     */
    static void updateQAContent(String QA_TYPE) {
        if (AppInfo.appCaps.has(QA_TYPE)) {
            try {
                JSONArray jsonArray = AppInfo.appCaps.getJSONArray(QA_TYPE);
                // An empty server list is skipped, so the built-in content stays instead of
                // showing no questions.
                if (jsonArray.length() > 0) {
                    QAItem[] items = new QAItem[jsonArray.length()];
                    switch (QA_TYPE) {
                        case "qa_default":
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                items[i] = new QAItem(obj.getString("q"), obj.getString("a"));
                            }
                            qaArrayDefault = items;
                            break;
                        case "qa_jp":
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                items[i] = new QAItem(obj.getString("q"), obj.getString("a"));
                            }
                            qaArrayJP = items;
                            break;
                    }
                }
            } catch (JSONException e) {
                // use default pre-locale QA
            }
        }
        // Runs whether or not anything was replaced. An empty stored value falls to the default
        // case.
        setCurrentQA(Main.localStorage.getString("localeCountry", ""));
    }

    /**
     * Should run before updateQA. When the server lacks a key, updateQAContent keeps the array
     * already there, and without this call that array is null. A null country selects the default
     * set.
     */
    public static void initQA(String currentCountry) {
        initQADefault();
        initQAJP();

        if(currentCountry != null){
            switch (currentCountry) {
                default:
                    qaArrayCurrent = qaArrayDefault;
                    break;
                case "JP":
                    qaArrayCurrent = qaArrayJP;
                    break;
            }
        }else{
            qaArrayCurrent = qaArrayDefault;
        }
    }

    /**
     * currentCountry must not be null, since a switch on a null String throws
     * NullPointerException. Any value other than "JP", including "", selects the default set, even
     * though the default label is listed first.
     */
    public static void setCurrentQA(String currentCountry) {
        switch (currentCountry) {
            default:
                qaArrayCurrent = qaArrayDefault;
                break;
            case "JP":
                qaArrayCurrent = qaArrayJP;
                break;
        }
    }

    ///////////////////////////////////////////// Default Local Content /////////////////////////////////////////////
    public static void initQADefault() {
        // Built-in English answers, used until the server supplies qa_default. The first answer's
        // pricing is three canvases for 46 plus 10 for each extra one, so 6 canvases cost 46 + 3 ×
        // 10 = 76.
        qaArrayDefault = new QAItem[] {
                new QAItem("How much does MeshCanvas cost?", "Three canvases cost $46. Each additional canvas (beyond three) is $10. So for example, 6 canvases would be $76."),
                new QAItem("How big are the canvases?", "We offer two shapes: Rectangle (8 inches by 12 inches for landscape and 12 inches by 8 inches for portrait) and Square (8 inches by 8 inches). Both sizes are just under an inch thick. Split panel sizes: 24 inches by 8 inches, 36 inches by 8 inches, and 24 inches x 12 inches."),
                new QAItem("How to make one photo with three canvases (Split Panel)?", "At the canvas review page, simply tap on the photos you would like to create as split panel canvases."),
                new QAItem("How to select different sizes?", "At the canvas review page, tap on the photos and size options will appear on the left hand side of the screen."),
                new QAItem("How fast will my order arrive?", "6 – 11 days."),
                new QAItem("How do canvases stick?", "There are four mounting squares on the back of each canvas. You peel the protective paper off each square and stick the canvas to the wall. Peel. Stick. Decorate."),
                new QAItem("Can I remove the canvases?", "Yes! MeshCanvas is designed to be removable. Just twist them off the wall and stick them somewhere else. You can try out different layouts. So unleash your creativity."),
                new QAItem("Will MeshCanvas damage my walls?", "Nope, we love walls. So no damage!"),
                new QAItem("Do the mounting squares wear out?", "It almost never happens. However, if they do wear out, let us know and we’ll send you new ones."),
                new QAItem("Is there a minimum photo resolution recommended?", "It should be at least 600 by 600 pixels. Lower resolution photos will result in blurry and grainy canvases."),
                new QAItem("Can I edit and adjust my photos?", "Of course! On the editing page, select any canvas to adjust which part to be printed."),
                new QAItem("Which browser and operating systems does MeshCanvas support?", "We support Android, iOS, and Google Chrome for desktop."),
                new QAItem("Do you ship internationally?", "Yes, MeshCanvas ships internationally. And it’s always free."),
                new QAItem("Have other questions?", "Reach us at service@main.example or facebook.com/examplemain"),
        };}

    ///////////////////////////////////////////// Default Local Content Japan /////////////////////////////////////////////
    public static void initQAJP(){
        // Built-in Japanese set, used until the server supplies qa_jp. It has the same 14 entries
        // in the same order as the default set.
        qaArrayJP = new QAItem[] {
                new QAItem("MESHキャンバスはいくらかかるのでしょうか？", "3個以上同時購入で3個をなんと$ 46！1個追加ごとに$ 10プラス。例えば、6個買うと合計$76となります。"),
                new QAItem("キャンバスの大きさはどのくらいですか？", "キャンバスのサイズを長方形タイプ(20×30cm風景写真に適す/30×20cmポートレートに適す)と正方形タイプ(20×20cm)の2種類から選択できます。立体感があり、1.9センチの厚みはある。3パネルのキャンバスプリント：60x 20cm/90x 20cm/60x 30cm。"),
                new QAItem("どうやって1枚の写真で、3パネルのキャンバスプリントを構成しますか？","ページ上に表示されている画像からお気に入りの写真を選択してください。"),
                new QAItem("サイズはどうやって選びますか？", "キャンバス評論ページの画面左側に「写真」と「サイズ」の選択肢が表示されます。"),
                new QAItem("注文は早くて何日で届きますか？", "お届けは、ご注文後４〜８日間です。"),
                new QAItem("どうやって壁に MeshCanvasをかけますか？", "キャンバスの裏面には四つの粘着テープが付いているため、粘着テープの剥離紙を剥がして、直接壁にキャンバスプリントを取り付けます。"),
                new QAItem("キャンバスは移動することは可能でしょうか？", "MeshCanvasは移動できるようなデザインで、壁から下ろして別のところに移すことが可能です。"),
                new QAItem("壁を傷つけないのか？", "はい、壁を大切にします。壁を傷つけずに飾ります。"),
                new QAItem("粘着テープの汚れや破損を発見したら、どうしたらよいですか？", "ほとんどなかった。 粘着テープの汚れや破損を発見したら、お問い合わせより遠慮なく連絡して下さい。"),
                new QAItem("画素数はどのくらいまで対応してますか？", "画像は600 × 600pxで作っておけばいいかなと思っています。画像を下げると画質が悪くなることがある。"),
                new QAItem("写真の編集調整はできますか？", "可能です。編集ページ内に画像を選択して、調整することができます。"),
                new QAItem("MeshCanvasの推奨動作環境は何ですか？", "Android、iOSおよび Google Chromeデスクトップ環境をサポートします。"),
                new QAItem("国際郵便で発送しますか？", "はい、MeshCanvasを國際郵便で発送します。国際送料無料。"),
                new QAItem("他に何か質問ありますか？", "service@jp.exampleまたはfacebook.com/examplejpまで連絡してね。"),
        };
    }

}
