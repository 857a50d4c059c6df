package com.dradania.casiolib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dradania.geographiclib.GeographicLib;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class GeoidTest {
    private static final String TAG="GeoidTest";
    private static GeoidTest mInstance = null;
    private static Context mContext = null;

    private GeoidTest(Context context){
        mContext = context;
    }

    /**
     * The first Context passed in is stored for good; later calls return the same instance and
     * ignore their argument. The method is synchronized so two threads racing on the first call
     * cannot each build an instance.
     */
    public static synchronized GeoidTest getInstance(Context context){
        if(mInstance== null) {
            mInstance = new GeoidTest(context);
        }
        return mInstance;
    }

    /**
     * Looks up the geoid height for every entry in TestDataList using the bundled grid file. It
     * writes one CSV row per entry to GeoidTestOut.csv under the app's external files directory. A
     * missing grid file, or any exception while writing, is reported by log and toast instead of
     * being thrown.
     */
    public void run(){
        Log.d(TAG, "run()");
        // The name must match a file in the app's assets, because getAssetFile opens it from there
        // on first use.
        File egmFile = getAssetFile("egm96-15.pgm");
        Log.d(TAG, "egmFile=" + egmFile);

        // Only logged. The branch below goes on whenever egmFile is non-null, because getAssetFile
        // returns null on every failure it sees.
        boolean ex = egmFile != null && egmFile.exists();
        Log.d(TAG, "egmFile.exists()="+ex);

        if(egmFile != null){
            PrintWriter pw = null;
            try{
                // path1 and path2 are only logged. Only path4 (the external files directory) is
                // used for output.
                File path0 = mContext.getFilesDir();
                String path1 = path0.getPath();

                File path = Environment.getExternalStorageDirectory();
                String path2 = path.getPath();

                // getExternalFilesDir returns null when shared storage is not available.
                // requireNonNull turns that into a NullPointerException, which the catch below
                // reports as "GeoTest Error!" instead of the loop writing to a "null/..." path.
                File path3 = Objects.requireNonNull(mContext.getExternalFilesDir(""));
                String path4 = path3.getPath();

                Log.d(TAG, "path1=" + path1);
                Log.d(TAG, "path2=" + path2);
                Log.d(TAG, "path3=" + path4);

                // Open test data out file
                FileWriter fw = new FileWriter(path4 + "/GeoidTestOut.csv", false);
                pw = new PrintWriter(new BufferedWriter(fw));
                // Header columns are city name, height, latitude and longitude. The row writes in
                // the loop must keep this same order.
                pw.print("都市名");
                pw.print(",");
                pw.print("高度");
                pw.print(",");
                pw.print("緯度");
                pw.print(",");
                pw.print("経度");
                pw.println();

                // Get height values
                for(TestData d: TestDataList) {
                    // Called once per entry with the same grid file. Latitude is passed before
                    // longitude.
                    double rawHeight = GeographicLib.getGeoidHeight(egmFile, d.mLat, d.mLng);
                    // new BigDecimal(double) takes the exact binary value of rawHeight, not its
                    // shortest decimal form. A height whose decimal form has a 5 in the sixth
                    // place can therefore round either way, depending on whether the stored binary
                    // value sits just above or just below it.
                    BigDecimal tmp = new BigDecimal(rawHeight);
                    // Keeps five decimal places with HALF_UP, e.g. 36.123456789 becomes 36.12346
                    // and -12.3456749 becomes -12.34567. The log line keeps rawHeight beside it so
                    // the rounding can be checked.
                    BigDecimal tmp2 = tmp.setScale(5, RoundingMode.HALF_UP);
                    double height = tmp2.doubleValue();

                    Log.d(TAG,"rawHeight=" + rawHeight + " height=" + height + "," + d.mName + "," + d.mLat + "," + d.mLng);

                    // Write test result to file
                    pw.print(d.mName);
                    pw.print(",");
                    // Written through PrintWriter.print(double), i.e. Double.toString, so trailing
                    // zeros are dropped, e.g. 12.5 rather than 12.50000.
                    pw.print(height);
                    pw.print(",");
                    // Coordinates are written as given in TestDataList, not rounded, so they keep
                    // whatever number of decimals each entry has.
                    pw.print(d.mLat);
                    pw.print(",");
                    pw.print(d.mLng);
                    pw.println();
                }
                // Closing flushes the BufferedWriter. Without it the CSV can end up empty or cut
                // short even though every row was printed. It is reached only when every row
                // succeeded.
                pw.close();
                Log.d(TAG,"GeoTestOutput OK!");
                // Toast.makeText needs a Looper on the calling thread, so run() has to be called
                // from the main thread or another Looper thread. Otherwise makeText throws, here
                // and in the two error branches.
                Toast.makeText(mContext,"GeoTestOutput OK!",Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                e.printStackTrace();
                Log.e(TAG,"GeoTest Error! e=" + e.toString());
                Toast.makeText(mContext,"GeoTest Error!",Toast.LENGTH_SHORT).show();
            }finally{
                closeQuietly(pw);
            }
        }else{
            Log.d(TAG,"Geoid data not found");
            Toast.makeText(mContext,"Geoid data not found!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies an asset into the app's private files directory so it can be handed on as a File. An
     * existing file of that name is returned as is, so a changed asset is not copied again while
     * the old copy remains. Any exception, such as a missing asset, makes this return null.
     */
    private File getAssetFile(String fname)
    {
        File file = new File(mContext.getFilesDir(), fname);
        if (!file.exists()){
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = mContext.getAssets().open(fname);
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so
                // testing > 0 ends the loop exactly at end of data.
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
            }catch (Exception e){
                e.printStackTrace();
                closeQuietly(fos);
                file.delete();
                return null;
            }finally {
                closeQuietly(is);
                closeQuietly(fos);
            }
        }
        return file;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One test point. Latitude and longitude are in decimal degrees, with north and east positive
     * and south and west negative, e.g. Alofi is -19.07, -169.91.
     */
    class TestData {
        String mName;
        double mLat;
        double mLng;

        TestData(String name, double lat, double lng)
        {
            mName = name;
            mLat = lat;
            mLng = lng;
        }
    }

    /**
     * Rows are written in list order. Names need not be unique: "東京" and "Tokyo" are separate
     * entries with slightly different coordinates and produce separate rows. Names must not
     * contain a comma, because they are written unquoted into the CSV.
     */
    private List<TestData> TestDataList = new ArrayList<>(
        Arrays.asList(
            new TestData("バチカン", 41.9032822, 12.4533865), // Vatican City
            new TestData("アロフィ", -19.0659877, -169.9136254), // Alofi, Niue
            new TestData("サンマリノ", 43.9360958, 12.4417702), // San Marino
            new TestData("ファドーツ", 47.1337238, 9.5166695), // Vaduz, Liechtenstein
            new TestData("ルクセンブルク", 49.6116604, 6.1300028),  // Luxembourg Grand Duchy of Luxembourg, Luxemburg
            new TestData("パリキール", 6.9166437, 158.1499743), // Palikir, Micronesia
            new TestData("マジュロ", 7.1030043, 171.3800002), // Majuro Republic of the Marshall Islands
            new TestData("フナフティ", -8.516652, 179.2166471), // Funafuti Tuvalu
            new TestData("マルキョク", 7.4873962, 134.6265485), // Melekeok Republic of Palau
            new TestData("モナコ", 43.7396457, 7.4069132), // Monaco Principality of Monaco
            new TestData("タラワ", 1.3381875, 173.0175708), // Tarawa-Atoll Kiribati
            new TestData("モロニ", -11.7041577, 43.2402441), // Moroni Union of the Comoros
            new TestData("アンドララベリャ", 42.5000014, 1.516486), // Andorra la Vella Andorra
            new TestData("アバルア", -21.1962256, -159.7854367), // Avarua, Cook Islands
            new TestData("ポートオブスペイン", 10.6519971, -61.5170309),// Port of Spain,Trinidad and Tobago
            new TestData("キガリ", -1.9516442, 30.0585859),// Kigali,Rwanda
            new TestData("ムババーネ", -26.3166508, 31.1333345),// Mbabane Eswatini
            new TestData("ジュバ", 4.8299752, 31.5800256),// Juba South Sudan
            new TestData("リュブリャナ", 46.0552883, 14.514969),// Ljubljana Slovenia
            new TestData("ブラチスラバ", 48.1500183, 17.1169808),// Bratislava Slovakia
            new TestData("ドーハ", 25.286556, 51.5329679),// Doha Qatar
            new TestData("ポドゴリツァ", 42.4659725, 19.2663069),// Podgorica Montenegro
            new TestData("ベルン", 46.9166828, 7.4669755),// Bern Swiss
            new TestData("プリシュティナ", 42.6667096, 21.1659843),// Pristina Kosovo
            new TestData("ロゾー", 15.3010156, -61.387013),// Roseau Dominica
            new TestData("ジブチ", 11.5950145, 43.1480017),// Djibouti Republic of Djibouti
            new TestData("バンジュール", 13.4538765, -16.5917015),// Banjul Republic of the Gambia
            new TestData("スコピエ", 42.0000061, 21.4334615),// Skopje North Macedonia
            new TestData("ブリッジタウン", 13.1020026, -59.6165267),// Bridgetown Barbados
            new TestData("ブジュンブラ", -3.3760872, 29.3600061),// Bujumbura Republic of Burundi
            new TestData("キングスタウン", 13.1482788, -61.2120624),// KingStown St.Vincent and the Grenadine
            new TestData("カストリーズ", 14.0019735, -61.0000082),// Castries St.Lucia
            new TestData("バセテール", 17.3020305, -62.7170093),// Basseterre St.Kitts and Nevis
            new TestData("ポートルイス", -20.1666386, 57.4999939),// Port louis Mauritius
            new TestData("セントジョージズ", 12.0526334, -61.7416432),// St.Georges Grenada
            new TestData("マナーマ", 26.2361363, 50.5830517),// Manama Kingdom of Bahrain
            new TestData("セントジョンズ", 17.1180365, -61.8500338),// St.Johns Antigua
            new TestData("モンテビデオ", -34.8560957, -56.1729981),// Montevideo Republica Oriental del Uruguay
            new TestData("ロメ", 6.1338829, 1.2208113),// Lome Togolese Republic
            new TestData("チュニス", 36.8027781, 10.1796781),// Tunis Tunisian Republic
            new TestData("アブダビ", 24.4666836, 54.3665934),// Abu dhabi United Arab Emirates
            new TestData("アシガバット", 37.9499949, 58.3832991)// Ashgabat Turkmenistan
            ,
            new TestData("ルサカ", -15.4146984, 28.2813817)// Lusaka Republic of Zambia
            ,
            new TestData("ハラレ", -17.8158438, 31.0427636)// Harare Republic of Zimbabwe
            ,
            new TestData("ディリ", -8.5593884, 125.5794559)// Dili Democratic Republic of Timor-Leste
            ,
            new TestData("ポートビラ", -17.7333504, 168.3166406)// Port-Vila Republic of Vanuatu
            ,
            new TestData("テグシガルパ", 14.1039908, -87.2194752)// Tegucigalpa Republic of Honduras
            ,
           new TestData("ジョージタウン", 6.8019737, -58.1670286)// Georgetown Cooperative Republic of Guyana
        ,
        new TestData("レイキャビク", 64.1500236, -21.9500145)// Reykjavik Republic of Iceland
        ,
        new TestData("ポルトープランス", 18.5429705, -72.3379804)// Port au Prince Republic of Haiti
            ,
            new TestData("カンパラ", 0.3186048, 32.5813777)// Kampala Republic of Uganda
        ,
        new TestData("パラマリボ", 5.8350301, -55.1670309)// Paramaribo Republic of Suriname
            ,
            new TestData("ニアメ", 13.5186518, 2.1147102)// Niamey Republic of Niger
        ,
        new TestData("ドゥシャンベ", 38.5600352, 68.7738794)// Dushanbe Republic of Tajikistan
        ,
        new TestData("アスンシオン", -25.2944571, -57.643451)// Asuncion Republic of Paraguay
        ,
        new TestData("マナグア", 12.1549624, -86.2704375)// Managua Republic of Nicaragua
        ,
        new TestData("フリータウン", 8.4719573, -13.2361616)// Freetown the Republic of Sierra Leone
            ,
        new TestData("イスラマバード", 33.68936848, 73.08063018)// Islamabad Islamic Republic of Pakistan
        ,
        new TestData("カトマンズ", 27.7186378, 85.3146964)// Kathmandu Federal Democratic Republic of Nepal
        ,
        new TestData("プレトリア", -25.7049747, 28.2274832)// Pretoria Republic of South Africa
        ,
        new TestData("ポートモレスビー", -9.4647078, 147.1925036)// Port Moresby Independent State of Papua New Guinea
        ,
        new TestData("ホニアラ", -9.4379943, 159.9497657)// Honiara Solomon Islands
            ,
        new TestData("パナマシティ", 8.969963, -79.534983)// Panama City Republic of Panama
            ,
        new TestData("ラバト", 34.0253073, -6.8364082)// Rabat Kingdom of Morocco
            ,
        new TestData("キシナウ", 47.0050236, 28.8577111)// Chisinau Republic of Moldova
            ,
        new TestData("マプト", -25.9533316, 32.5872171)// Maputo Republic of Mozambique
           ,
        new TestData("モガディシュ", 2.0686272, 45.3647318)// Mogadishu Federal Republic of Somalia
         ,
        new TestData("マスカット", 23.6133248, 58.5933121)// Muscat Sultanate of Oman
            ,
                new TestData("スリジャヤワルダナプラコッテ", 6.885989744, 79.89784844)// Sri Jayawardenapura Kotte Democratic Socialist Republic of Sri Lanka
            ,
        new TestData("ウランバートル", 47.9186193, 106.9146699)// Ulan Bator Mongolia
            ,
        new TestData("ウィントフック", -22.5700061, 17.0835461)// Windhoek Republic of Namibia
        ,
        new TestData("アブジャ", 9.085279, 7.5313821)// Abuja Federal Republic of Nigeria
            ,
        new TestData("ビサウ", 11.8650238, -15.5983608)// Bissau Republic of Guinea-Bissau
       ,
        new TestData("アンマン", 31.9519711, 35.9313541)// Amman Hashemite Kingdom of Jordan
        ,
        new TestData("ビリニュス", 54.6833663, 25.3166353)// Vilnius Republic of Lithuania
            ,
        new TestData("リガ", 56.9500238, 24.0999654)// Riga Republic of Latvia
           ,
        new TestData("ビシュケク", 42.8750253, 74.5832584)// Bishkek Kyrgyz Republic
        ,
        new TestData("マセル", -29.3166744, 27.4832731)// Maseru Kingdom of Lesotho
            ,
        new TestData("アンタナナリボ", -18.9146915, 47.514678)// Antananarivo Republic of Madagascar
          ,
        new TestData("キト", -0.2130423, -78.501997)// Quito Republic of Ecuador
          ,
        new TestData("サンホセ", 9.9369583, -84.0859972)// San Jose Republic of Costa Rica
          ,
        new TestData("サンサルバドル", 13.7119475, -89.2049871)// San Salvador Republic of El Salvador
            ,
        new TestData("キングストン", 17.9770766, -76.7674337)// Kingston Jamaica
            ,
        new TestData("ンジャメナ", 12.1150424, 15.0472025)// N'Djamena Republic of Chad
            ,
        new TestData("マラボ", 3.7500153, 8.7832775)// Malabo Republic of Equatorial Guinea
            ,
        new TestData("アスマラ", 15.3333393, 38.9333235)// Asmara Eritrea
        ,
        new TestData("ザグレブ", 45.8000067, 15.9999947)// Zagreb Republic of Croatia
        ,
        new TestData("タリン", 59.4338774, 24.7280407)// Tallinn Republic of Estonia
            ,
        new TestData("リロングウェ", -13.9832951, 33.783302)// Lilongwe Republic of Malawi
            ,
        new TestData("グアテマラシティ", 14.6230805, -90.5289114)// Guatemala City Republic of Guatemala
        ,
            new TestData("リーブルビル", 0.3853886, 9.457965)// Libreville Republic of Gabon
            ,
        new TestData("スバ", -18.1330159, 178.4417073)// Suva Fiji
        ,
        new TestData("ヌアクショット", 18.086427, -15.9753404)// Nouakchott Islamic Republic of Mauritania
        ,
        new TestData("バマコ", 12.6519605, -8.001985)// Bamako Republic of Mali
            ,
        new TestData("ベイルート", 33.873921, 35.5077624)// Beirut Lebanese Republic
            ,
        new TestData("トビリシ", 41.7269558, 44.7888496)// Tbilisi Georgia
           ,
        new TestData("アスタナ", 51.1811253, 71.4277742)// Astana Republic of Kazakhstan
       ,
        new TestData("ビエンチャン", 17.9666927, 102.59998)// Vientiane Lao Peoples Democratic Republic
        ,
        new TestData("ブラザビル", -4.2572399, 15.2827436)// Brazzaville Republic of Congo
            ,
        new TestData("コナクリ", 9.5334687, -13.6821809)// Conakry Republic of Guinea
            ,
        new TestData("ヤムスクロ", 6.818381, -5.2755026)// Yamoussoukro Republic of Cote d'ivoire
            ,
        new TestData("オタワ", 45.4186427, -75.7019612)// Ottawa Canada
            ,
        new TestData("ベオグラード", 44.8205913, 20.4660448)// Beograd Republic of Serbia
            ,
        new TestData("バンダルスリブガワン", 4.8833311, 114.9332841)// Bandar Seri Begawan Negara Brunei Darussalam
            ,
        new TestData("ベルモパン", 17.2520335, -88.767073)// Belmopan Belize
            ,
        new TestData("バンギ", 4.3666443, 18.5582881)// Bangui Central African Republic
            ,
        new TestData("ヤウンデ", 3.8686465, 11.5147049)// Yaounde Republic of Cameroon
            ,
        new TestData("ティラナ", 41.3275407, 19.818883)// Tirana the Republic of Albania
            ,
        new TestData("エレバン", 40.1830966, 44.5116055)// Yerevan Republic of Armenia
            ,
        new TestData("バクー", 40.3972179, 49.8602713)// Baku the Republic of Azerbaijan
            ,
        new TestData("プノンペン", 11.551976, 104.9146886)// Phnom Penh Kingdom of Cambodia
            ,
        new TestData("ラパス", -16.4960278, -68.151931)// La Paz Plurinational State of Bolivia
            ,
        new TestData("ポルトノボ", 6.487947861, 2.615622773)// Porto-Novo Republic of Benin
            ,
        new TestData("ソフィア", 42.6852953, 23.3147082)// Sofia Republic of Bulgaria
            ,
        new TestData("ミンスク", 53.9019233, 27.5646813)// Minsk Republic of Belarus
            ,
        new TestData("ティンプー", 27.4729859, 89.639014)// Thimphu Kingdom of Bhutan
            ,
        new TestData("ハボローネ", -24.6463135, 25.9119478)// Gaborone Republic of Botswana
            ,
        new TestData("キャンベラ", -35.2830285, 149.1290262)// Canberra Commonwealth of Australia
            ,
        new TestData("ワガドゥグー", 12.3722618, -1.5266696)// Ouagadougou Burkina Faso
            ,
        new TestData("サラエボ", 43.8500224, 18.3830017)// Sarajevo Bosnia and Hercegovina
            ,
        new TestData("ネーピードー", 19.7685029, 96.1166727)// Nay Pyi Taw Republic of the Union of Myanmar
            ,
        new TestData("ヌクアロファ", -21.1385124, -175.2205645)// Nukualofa Kingdom of Tonga
            ,
        new TestData("ビクトリア", -4.6166317, 55.4499898)// Victoria Republic of Seychelles
            ,
        new TestData("サントメ", 0.3334021, 6.7333252)// Sao Tome Democratic Republic of Sao Tome and Principe
            ,
        new TestData("アピア", -13.841545, -171.7386416)// Apia Independent State of Samoa
            ,
        new TestData("バレッタ", 35.8997325, 14.5147107)// Valletta Republic of Malta
            ,
        new TestData("マレ", 4.1667082, 73.4999475)// Male Republic of Maldives
            ,
        new TestData("エルサレム", 31.7784078, 35.2066259)// Jerusalem State of Israel
            ,
        new TestData("プライア", 14.916698, -23.5166889)// Praia Republic of Cabo Verde
            ,
        new TestData("ナッソー", 25.0833901, -77.3500438)// Nassau Commonwealth of the Bahamas
            ,
        new TestData("ニコシア", 35.1666765, 33.3666349)// Nicosia Republic of Cyprus
         ,
        new TestData("ウェリントン", -41.2999879, 174.7832659)// Wellington New Zealand
            ,
        new TestData("ハノイ", 21.0352731, 105.8480683)// Hanoi Socialist Republic of Vietnam
         ,
        new TestData("アンカラ", 39.9291844, 32.8624458)// Ankara Republic of Türkiye
             ,
        new TestData("ブダペスト", 47.5019522, 19.0813748)// Budapest Republic of Hungary
        ,
        new TestData("サヌア", 15.3566792, 44.2046475)// Sanaa Republic of Yemen
            ,
        new TestData("ブカレスト", 44.4353177, 26.0980008)// Bucharest Romania
          ,
        new TestData("ダマスカス", 33.5019799, 36.29805)// Damascus Syrian Arab Republic
         ,
        new TestData("リスボン", 38.7246687, -9.1468122)// Lisbon Portuguese Republic
          ,
        new TestData("ハルツーム", 15.5900241, 32.5322334)// Khartoum Republic of the Sudan
          ,
        new TestData("オスロ", 59.9186361, 10.7480333)// Oslo Kingdom of Norway
         ,
        new TestData("ワルシャワ", 52.23087197, 21.00534674)// Warsaw Republic of Poland
            ,
        new TestData("ピョンヤン", 39.0213846, 125.7527449)// Pyongyang Democratic People's Republic of Korea
            ,
        new TestData("ダルエスサラーム", -6.7980667, 39.266396)// Dar es Salaam United Republic of Tanzania
            ,
        new TestData("ダブリン", 53.34673125, -6.256979517)// Dublin Ireland
            ,
        new TestData("モンロビア", 6.3145816, -10.7996604)// Monrovia Republic of Liberia
            ,
        new TestData("クアラルンプール", 3.1686117, 101.6980374)// Kuala Lumpur Federation of Malaysia
            ,
        new TestData("ハバナ", 23.1339047, -82.366128)// Havana Republic of Cuba
            ,
        new TestData("プラハ", 50.0852829, 14.4640339)// Prague Czech Republic
            ,
        new TestData("クウェート", 29.3716635, 47.9763553)// Kuwait State of Kuwait
            ,
        new TestData("サントドミンゴ", 18.4720187, -69.9020309)// Santo Domingo Dominican Republic
            ,
        new TestData("アクラ", 5.5519805, -0.2186616)// Accra Republic of Ghana
            ,
        new TestData("トリポリ", 32.8925, 13.1800118)// Tripoli State of Libya
           ,
        new TestData("ヘルシンキ", 60.16380385, 24.93245691)// Helsinki Republic of Finland
       ,
        new TestData("コペンハーゲン", 55.68051, 12.5615399)// Kobenhavn Denmark
            ,
        new TestData("ブラジリア", -15.7813944, -47.9179981)// Brasilia Federative Republic of Brazil
            ,
        new TestData("ブリュッセル", 50.8352629, 4.3313707)// Bruxelles Kingdom of Belgium
            ,
        new TestData("ダッカ", 23.7250056, 90.4066336)// Dhaka People's Republic of Bangladesh
          ,
        new TestData("ルアンダ", -8.8363403, 13.2324812)// Luanda Republic of Angola
          ,
        new TestData("アルジェ", 36.7650107, 3.0486067)// Algiers People's Democratic Republic of Algeria
          ,
        new TestData("カラカス", 10.5029444, -66.9189831)// Caracas Bolivarian Republic of Venezuela
            ,
        new TestData("キーウ", 50.4353132, 30.5146821)// Kyiv Ukraine
             ,
        new TestData("タシケント", 41.3136477, 69.292987)// Tashkent Republic of Uzbekistan
       ,
        new TestData("マドリード", 40.4019721, -3.6852975)// Madrid Kingdom of Spain
            ,
        new TestData("ストックホルム", 59.3241272, 18.06630017)// Stockholm Kingdom of Sweden
            ,
        new TestData("バンコク", 13.7519451, 100.5146988)// Bangkok Kingdom of Thailand
            ,
        new TestData("リマ", -12.0460668, -77.052008)// Lima Republic of Peru
            ,
        new TestData("ダカール", 14.7177776, -17.475076)// Dakar Republic of Senegal
            ,
        new TestData("アムステルダム", 52.3519145, 4.9146943)// Amsterdam Kingdom of the Netherlands
            ,
        new TestData("ソウル", 37.568295, 126.9977851)// Seoul Republic of Korea
            ,
        new TestData("マニラ", 14.6061048, 120.9802713)// Manila Republic of the Philippines
            ,
        new TestData("ベルリン", 52.5237645, 13.3996028)// Berlin Federal Republic of Germany
            ,
        new TestData("キンシャサ", -4.3277782, 15.313026)// Kinshasa Democratic Republic of Congo
            ,
        new TestData("デリー", 28.600023, 77.19998)// Delhi Republic of India
            ,
        new TestData("アテネ", 37.9852721, 23.7313752)// Athens Hellenic Republic
            ,
        new TestData("バグダッド", 33.3405944, 44.3919229)// Baghdad Republic of Iraq
            ,
        new TestData("アディスアベバ", 9.0352562, 38.6980586)// Addis Ababa Federal Democratic Republic of Ethiopia
          ,
        new TestData("テヘラン", 35.6738886, 51.4223982)// Tehran Islamic Republic of Iran
          ,
        new TestData("ブエノスアイレス", -34.61071459, -58.43251269)// Buenos Aires Republic of Argentina
        ,
        new TestData("カブール", 34.5186361, 69.1813142)// Kabul Islamic Republic of Afghanistan
        ,
        new TestData("ウィーン", 48.2019611, 16.3646931)// Vienna Republic of Austria
        ,
        new TestData("ワシントンD.C.", 38.9014952, -77.0113644)// Washington D.C. United States of America
        ,
        new TestData("ロンドン", 51.5019406, -0.1186677)// London the United Kingdom
           ,
        new TestData("リヤド", 24.642779, 46.7707958)// Riyadh Kingdom of Saudi Arabia
            ,
        new TestData("モスクワ", 55.75411, 37.613577)// Moscow Russian Federation
            ,
        new TestData("メキシコシティ", 19.4443883, -99.1329341)// Mexico City the United Mexican States
         ,
        new TestData("ローマ", 41.8979015, 12.4813126)// Roma Italian Republic
            ,
        new TestData("ペキン", 39.90172031, 116.3942009)// Beijing People's Republic of China
         ,
        new TestData("ナイロビ", -1.2814009, 36.814711)// Nairobi Republic of Kenya
            ,
        new TestData("ジャカルタ", -6.1724718, 106.8274918)// Jakarta Republic of Indonesia
            ,
        new TestData("ボゴタ", 4.5983694, -74.0852898)// Bogota Bogota, D.C. Republic of Colombia
            ,
        new TestData("カイロ", 30.0519062, 31.2480224)// Cairo Arab Republic of Egypt
        ,
        new TestData("東京", 35.6869628, 139.7494616)// Tokyo Japan
            ,
        new TestData("パリ", 48.85809232, 2.352992462)// Paris Republic of France
              ,
        new TestData("サンティアゴ", -33.448068, -70.6689867)// Santiago Republic of Chile
        ,
        new TestData("シンガポール", 1.2949793, 103.8538748)// Singapore Republic of Singapore
        ,
        new TestData("ヤレン", -0.544730303, 166.9210079),
        new TestData("Hamura",35.774, 139.312),
        new TestData("Tachikawa",35.697, 139.413),
        new TestData("Tokyo",35.681, 139.766)
        )
    );
}
