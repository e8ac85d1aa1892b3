package com.dalteria.scanner.akka.actor.onedrive;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.onedrive.OneDrivePageIndexer;
import com.dalteria.scanner.akka.to.onedrive.OneDrivePageStore;
import com.dalteria.scanner.akka.to.onedrive.OneDriveURLToIndex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;

public class OneDriveMasterActor extends AbstractActor {

    private static final String[] keys;
    private static String[] strings;
    private SBLogger logger;
    private final ActorRef indexerActor;
    private Hashtable currentIndex;
    private Collection collection;

    public OneDriveMasterActor(final Collection collection,Hashtable currentIndex) {
        String[] strings = getStrings();
        logger = LogManager.getLogger(keys[12]);
        this.collection = collection;
        this.currentIndex = currentIndex;
        Props indexerProps = Props.create(OneDriveIndexerActor.class,new OneDrivePageIndexer(collection)).withDispatcher(keys[10]);
        indexerActor = getContext().actorOf(indexerProps);
        if(strings==null){
            SBLogger.setStrings(new String[2]);
        }
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().matchAny(this::onReceive).build();
    }

    public void onReceive(Object object) throws Exception {
        String[] strings = getStrings();
        if(strings!=null){
            if(object instanceof OneDriveURLToIndex){}
            else{return;}
        }
        OneDriveURLToIndex urlToIndex = (OneDriveURLToIndex) object;
        List<Map<String, Object>> items = urlToIndex.getItems();
        OneDrivePageStore store = new OneDrivePageStore();
        if(strings!=null){
            if(items==null){}
            else if(items.isEmpty()){}
            else{
                List<OneDriveURLToIndex> urlToIndices = toIndexItems(urlToIndex.getAccessToken(),urlToIndex.getUserId(),items);
                store.getInitiatedpage().set(urlToIndices.size());
                for(int i=0;i<urlToIndices.size();i++){
                    if(strings!=null){}else{return;}
                    OneDriveURLToIndex toIndex = urlToIndices.get(i);
                    toIndex.setStatus(i==urlToIndices.size()-1? OneDrivePageStore.FETCH_DONE: OneDrivePageStore.TO_INDEX);
                    toIndex.setOneDrivePageStore(store);
                    indexerActor.tell(toIndex,getSelf());
                    if(strings!=null){}else{break;}
                }
                if(strings!=null){return;}
            }
            if(store.isIndexRunning()){}else{
                getContext().system().terminate();
            }
        } else if(!items.isEmpty()){
            getContext().system().terminate();
        }
    }

    private List<OneDriveURLToIndex> toIndexItems(String accessToken,String userId, List<Map<String,Object>> items){
        String[] strings = getStrings();
        List<OneDriveURLToIndex> list = new ArrayList<>();
        for(Map<String,Object> item:items){

            if(item.containsKey(keys[1])){

                OneDriveURLToIndex toIndex = new OneDriveURLToIndex();
                toIndex.setId((String)item.get(keys[7]));
                toIndex.setName((String)item.get(keys[2]));
                toIndex.setWebUrl((String)item.get(keys[4]));
                toIndex.setDownloadUrl((String)item.get(keys[8]));
                toIndex.setSize(((Number) item.getOrDefault(keys[6],0L)).longValue());
                toIndex.setCreatedDateTime((String)item.get(keys[9]));
                toIndex.setLastModifiedDateTime((String)item.get(keys[3]));
                Map<String,Object> fileInfo = (Map<String,Object>)item.get(keys[0]);
                if(strings!=null){
                    if(fileInfo!=null){
                        toIndex.setMimeType((String)fileInfo.get(keys[5]));
                    }
                    toIndex.setAccessToken(accessToken);
                    toIndex.setUserId(userId);
                }
                list.add(toIndex);
            }
            if(strings!=null){}else{break;}
        }
        return list;
    }

    @Override
    public void postStop() throws Exception {
        String[] strings = getStrings();
        super.postStop();
        getContext().stop(indexerActor);
        context().system().terminate();
        logger.info(keys[11]);
        if(SBLogger.getStrings()==null){
            setStrings(new String[2]);
        }
    }

    // Decodes the key table from two packed parts of length-prefixed chunks.
    static {
        String[] decoded = new String[13];
        int count = 0;
        String[] strings = new String[4];
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        OneDriveMasterActor.setStrings(strings);
        int index = -1;
        int baseKey = 56;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 47;
                        break;
                    case 4:
                        key = 14;
                        break;
                    case 5:
                        key = 114;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (baseKey ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
            } else if (!secondPart) {
                packed = "";
                packedLength = packed.length();
                chunkLength = '$';
                index = -1;
                baseKey = 67;
                secondPart = true;
            } else {
                break;
            }
        }
        keys = decoded;
    }

    public static void setStrings(String[] strings) {
        OneDriveMasterActor.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
