package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;
import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.model.gguf.TensorEntry;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Vision encoder loaded from a GGUF mmproj file and run with CUDA kernels:
 * patch embedding from two interleaved kernels, 2D rotary embeddings,
 * transformer blocks with biased layer norms, spatial merger, and the
 * deepstack mergers.
 */
public final class CudaVit{

static final ValueLayout.OfShort SHORT_LE = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
static final ValueLayout.OfFloat FLOAT_LE = ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);

static final Arena arena = CudaVlm.arena;

static int blockCount;
static int hiddenSize;
static int headCount;
static int headDim;
static int intermediateSize;
static int patchSize;
static int spatialMerge;
static int outputDim;
static int gridSide;
static int gridCells;
static float ropeTheta;
static int[] deepstackLayers;

static long patchEmbedWeight;
static long patchEmbedBias;
static long[] ln1Weight, ln1Bias;
static long[] ln2Weight, ln2Bias;
static long[] qkvWeight, qkvBias;
static long[] attnOutWeight, attnOutBias;
static long[] mlpUpWeight, mlpUpBias;
static long[] mlpDownWeight, mlpDownBias;
static float[][] posTable;

static long mergerNormWeight, mergerNormBias;
static long mergerFc1Weight, mergerFc1Bias;
static long mergerFc2Weight, mergerFc2Bias;
static int outChannels;
static boolean postNorm;
static long[] deepstackNormWeight, deepstackNormBias;
static long[] deepstackFc1Weight, deepstackFc1Bias;
static long[] deepstackFc2Weight, deepstackFc2Bias;
static int[] deepstackSize;
static boolean[] deepstackNorm;

static GGUF model;
static MemorySegment mapped;
static long tensorDataOffset;

private static final String[] STRINGS;

// decodes the string table: chunks of the packed data, each xor-ed with a key and a 7-entry salt
static{
    String[] table = new String[59];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunk = '\u0016';
    int position = -1;
    decode:
    while(true){
        int key = 112;
        position++;
        String piece = data.substring(position,position+chunk);
        int mode = -1;
        while(true){
            char[] chars = piece.toCharArray();
            for(int index = 0;index<chars.length;index++){
                int salt;
                switch(index%7){
                    case 0:
                        salt = 69;
                        break;
                    case 1:
                        salt = 88;
                        break;
                    case 2:
                        salt = 121;
                        break;
                    case 3:
                        salt = 22;
                        break;
                    case 4:
                        salt = 91;
                        break;
                    case 5:
                        salt = 69;
                        break;
                    default:
                        salt = 125;
                        break;
                }
                chars[index] = (char)(chars[index]^(key^salt));
            }
            table[count++] = new String(chars).intern();
            position += chunk;
            if(mode==0){
                if(position<dataLength){
                    chunk = data.charAt(position);
                }else{
                    break decode;
                }
            }else{
                if(position<dataLength){
                    chunk = data.charAt(position);
                    continue decode;
                }
                data = "";
                dataLength = "".length();
                chunk = '\u0006';
                position = -1;
            }
            key = 96;
            position++;
            piece = data.substring(position,position+chunk);
            mode = 0;
        }
    }
    STRINGS = table;
}

public static void load(Path mmproj)throws Exception{
    model = GGUF.read(mmproj);
    FileChannel channel = FileChannel.open(mmproj,StandardOpenOption.READ);
    mapped = channel.map(FileChannel.MapMode.READ_ONLY,0,channel.size(),arena);
    tensorDataOffset = model.getTensorDataOffset();

    blockCount = readInt(STRINGS[29]);
    hiddenSize = readInt(STRINGS[30]);
    headCount = readInt(STRINGS[25]);
    intermediateSize = readInt(STRINGS[39]);
    patchSize = readInt(STRINGS[0]);
    spatialMerge = readInt(STRINGS[21]);
    outputDim = readInt(STRINGS[17]);
    gridSide = readInt(STRINGS[34])/patchSize;
    gridCells = gridSide*gridSide;
    headDim = hiddenSize/headCount;
    ropeTheta = 10000f;

    boolean[] indicators = model.getValue(boolean[].class,STRINGS[32]);
    List<Integer> taps = new ArrayList<>();
    for(int i = 0;i<indicators.length;i++){
        if(indicators[i])taps.add(i);
    }
    deepstackLayers = taps.stream().mapToInt(Integer::intValue).toArray();

    // interleave the two patch-embedding kernels into a single weight
    int kernel = patchSize*patchSize,slices = 3,step = 2;
    int rowSize = slices*kernel*step;
    float[] slice0 = readFloats(STRINGS[8]);
    float[] slice1 = readFloats(STRINGS[22]);
    float[] combined = new float[hiddenSize*rowSize];
    for(int o = 0;o<hiddenSize;o++){
        for(int c = 0;c<slices;c++){
            int source = o*slices*kernel+c*kernel;
            System.arraycopy(slice0,source,combined,o*rowSize+c*(step*kernel)+0*kernel,kernel);
            System.arraycopy(slice1,source,combined,o*rowSize+c*(step*kernel)+1*kernel,kernel);
        }
    }
    patchEmbedWeight = CudaVlm.uploadWeights(combined);
    patchEmbedBias = CudaVlm.upload(readFloats(STRINGS[2]));
    posTable = reshape2d(readFloats(STRINGS[20]),gridCells,hiddenSize);

    ln1Weight = new long[blockCount];
    ln1Bias = new long[blockCount];
    ln2Weight = new long[blockCount];
    ln2Bias = new long[blockCount];
    qkvWeight = new long[blockCount];
    qkvBias = new long[blockCount];
    attnOutWeight = new long[blockCount];
    attnOutBias = new long[blockCount];
    mlpUpWeight = new long[blockCount];
    mlpUpBias = new long[blockCount];
    mlpDownWeight = new long[blockCount];
    mlpDownBias = new long[blockCount];
    for(int b = 0;b<blockCount;b++){
        String p = STRINGS[53]+b+"";
        ln1Weight[b] = CudaVlm.upload(readFloats(p+STRINGS[5]));
        ln1Bias[b] = CudaVlm.upload(readFloats(p+STRINGS[58]));
        ln2Weight[b] = CudaVlm.upload(readFloats(p+STRINGS[6]));
        ln2Bias[b] = CudaVlm.upload(readFloats(p+STRINGS[50]));
        qkvWeight[b] = CudaVlm.uploadWeights(readFloats(p+STRINGS[54]));
        qkvBias[b] = CudaVlm.upload(readFloats(p+STRINGS[56]));
        attnOutWeight[b] = CudaVlm.uploadWeights(readFloats(p+STRINGS[14]));
        attnOutBias[b] = CudaVlm.upload(readFloats(p+STRINGS[36]));
        mlpUpWeight[b] = CudaVlm.uploadWeights(readFloats(p+STRINGS[52]));
        mlpUpBias[b] = CudaVlm.upload(readFloats(p+STRINGS[55]));
        mlpDownWeight[b] = CudaVlm.uploadWeights(readFloats(p+STRINGS[46]));
        mlpDownBias[b] = CudaVlm.upload(readFloats(p+STRINGS[48]));
    }

    int mergedInput = hiddenSize*spatialMerge*spatialMerge;
    float[] normWeight = readFloats(STRINGS[15]);
    postNorm = normWeight.length==mergedInput;
    mergerNormWeight = CudaVlm.upload(normWeight);
    mergerNormBias = CudaVlm.upload(readFloats(STRINGS[9]));
    float[] fc1Weight = readFloats(STRINGS[35]);
    outChannels = fc1Weight.length/mergedInput;
    mergerFc1Weight = CudaVlm.uploadWeights(fc1Weight);
    mergerFc1Bias = CudaVlm.upload(readFloats(STRINGS[19]));
    mergerFc2Weight = CudaVlm.uploadWeights(readFloats(STRINGS[49]));
    mergerFc2Bias = CudaVlm.upload(readFloats(STRINGS[42]));

    deepstackNormWeight = new long[deepstackLayers.length];
    deepstackNormBias = new long[deepstackLayers.length];
    deepstackFc1Weight = new long[deepstackLayers.length];
    deepstackFc1Bias = new long[deepstackLayers.length];
    deepstackFc2Weight = new long[deepstackLayers.length];
    deepstackFc2Bias = new long[deepstackLayers.length];
    deepstackSize = new int[deepstackLayers.length];
    deepstackNorm = new boolean[deepstackLayers.length];
    for(int i = 0;i<deepstackLayers.length;i++){
        int layer = deepstackLayers[i];
        String p = STRINGS[31]+layer+"";
        float[] normVector = readFloats(p+STRINGS[33]);
        deepstackNorm[i] = normVector.length==mergedInput;
        deepstackNormWeight[i] = CudaVlm.upload(normVector);
        deepstackNormBias[i] = CudaVlm.upload(readFloats(p+STRINGS[38]));
        float[] fc1 = readFloats(p+STRINGS[28]);
        deepstackSize[i] = fc1.length/mergedInput;
        deepstackFc1Weight[i] = CudaVlm.uploadWeights(fc1);
        deepstackFc1Bias[i] = CudaVlm.upload(readFloats(p+STRINGS[27]));
        deepstackFc2Weight[i] = CudaVlm.uploadWeights(readFloats(p+STRINGS[51]));
        deepstackFc2Bias[i] = CudaVlm.upload(readFloats(p+STRINGS[12]));
    }
    System.err.println(STRINGS[18]+blockCount+STRINGS[45]+hiddenSize+STRINGS[16]+headCount+STRINGS[1]+intermediateSize+STRINGS[7]+outputDim+STRINGS[40]+deepstackLayers.length);
}

/**
 * @return Object[] {merged features float[groups][outputDim], List<float[][]> deepstack features}
 */
public static Object[] forward(float[][] pixelValues,int gridT,int gridH,int gridW){
    try{
        int tokens = pixelValues.length,flat = hiddenSize;
        int kernel = pixelValues[0].length;

        float[] flatPatches = new float[tokens*kernel];
        for(int i = 0;i<tokens;i++)System.arraycopy(pixelValues[i],0,flatPatches,i*kernel,kernel);
        long patchesDev = CudaVlm.upload(flatPatches);
        long patchesF16 = CudaVlm.allocate((long)tokens*kernel*2);
        CudaVlm.launch(STRINGS[44],CudaVlm.blocks(tokens*kernel),new Object[]{patchesF16,patchesDev,tokens*kernel});

        long hiddenF32 = CudaVlm.allocate((long)tokens*flat*4);
        CudaVlm.linear(patchEmbedWeight,patchesF16,patchEmbedBias,hiddenF32,tokens,flat,kernel,1);

        float[][] interpolatedPos = interpolatePosition(gridT,gridH,gridW);
        float[] flatPos = new float[tokens*flat];
        for(int i = 0;i<tokens;i++)System.arraycopy(interpolatedPos[i],0,flatPos,i*flat,flat);
        long positionF32 = CudaVlm.upload(flatPos);
        CudaVlm.launch(STRINGS[13],CudaVlm.blocks(tokens*flat),new Object[]{hiddenF32,positionF32,tokens*flat});

        // rotary tables
        float[] cosTable = new float[tokens*headDim];
        float[] sinTable = new float[tokens*headDim];
        fillRotaryTables(gridT,gridH,gridW,cosTable,sinTable);
        long dCos = CudaVlm.upload(cosTable);
        long dSin = CudaVlm.upload(sinTable);

        int halfDim = headDim/2;
        int framePositions = gridH*gridW;
        long normed = CudaVlm.allocate((long)tokens*flat*4);
        long normedF16 = CudaVlm.allocate((long)tokens*flat*2);
        long qkv = CudaVlm.allocate((long)tokens*3*flat*4);
        long qkvF16 = CudaVlm.allocate((long)tokens*3*flat*2);
        long qF32 = CudaVlm.allocate((long)tokens*flat*4);
        long kF32 = CudaVlm.allocate((long)tokens*flat*4);
        long vF32 = CudaVlm.allocate((long)tokens*flat*4);
        long attentionOut = CudaVlm.allocate((long)tokens*flat*4);
        long attentionOutF16 = CudaVlm.allocate((long)tokens*flat*2);
        long attnProjOut = CudaVlm.allocate((long)tokens*flat*4);
        long mlpHiddenF32 = CudaVlm.allocate((long)tokens*intermediateSize*4);
        long mlpHiddenF16 = CudaVlm.allocate((long)tokens*intermediateSize*2);

        List<float[][]> deepstackOut = new ArrayList<>();
        for(int layer = 0;layer<blockCount;layer++){
            CudaVlm.launchRows(STRINGS[43],tokens,256,new Object[]{hiddenF32,ln1Weight[layer],ln1Bias[layer],normed,flat});
            CudaVlm.launch(STRINGS[57],CudaVlm.blocks(tokens*flat),new Object[]{normedF16,normed,tokens*flat});
            CudaVlm.linear(qkvWeight[layer],normedF16,qkvBias[layer],qkv,tokens,3*flat,flat,1);

            // split qkv into q, k and v with the rotary tables applied
            CudaRuntime.launchKernel(CudaVlm.kernels.get(STRINGS[10]),CudaVlm.blocks(tokens*headCount*halfDim),1,1,256,1,1,0,0,
                CudaVlm.params(new Object[]{qkv,dCos,dSin,qF32,kF32,vF32,tokens,headCount,headDim}));

            // attention, one block per token and head; shared memory sized to one frame's positions
            CudaRuntime.launchKernel(CudaVlm.kernels.get(STRINGS[24]),headCount*tokens,1,1,256,1,1,framePositions*4,0,
                CudaVlm.params(new Object[]{qF32,kF32,vF32,attentionOut,tokens,headCount,headDim,framePositions}));
            CudaVlm.launch(STRINGS[57],CudaVlm.blocks(tokens*flat),new Object[]{attentionOutF16,attentionOut,tokens*flat});
            CudaVlm.linear(attnOutWeight[layer],attentionOutF16,attnOutBias[layer],attnProjOut,tokens,flat,flat,1);
            CudaVlm.launch(STRINGS[11],CudaVlm.blocks(tokens*flat),new Object[]{hiddenF32,attnProjOut,tokens*flat});

            CudaVlm.launchRows(STRINGS[41],tokens,256,new Object[]{hiddenF32,ln2Weight[layer],ln2Bias[layer],normed,flat});
            CudaVlm.launch(STRINGS[57],CudaVlm.blocks(tokens*flat),new Object[]{normedF16,normed,tokens*flat});
            CudaVlm.linear(mlpUpWeight[layer],normedF16,mlpUpBias[layer],mlpHiddenF32,tokens,intermediateSize,flat,1);
            CudaVlm.launch(STRINGS[3],CudaVlm.blocks(tokens*intermediateSize),new Object[]{mlpHiddenF32,tokens*intermediateSize});
            CudaVlm.launch(STRINGS[57],CudaVlm.blocks(tokens*intermediateSize),new Object[]{mlpHiddenF16,mlpHiddenF32,tokens*intermediateSize});
            CudaVlm.linear(mlpDownWeight[layer],mlpHiddenF16,mlpDownBias[layer],attnProjOut,tokens,flat,intermediateSize,1);
            CudaVlm.launch(STRINGS[11],CudaVlm.blocks(tokens*flat),new Object[]{hiddenF32,attnProjOut,tokens*flat});

            for(int i = 0;i<deepstackLayers.length;i++){
                if(deepstackLayers[i]==layer){
                    deepstackOut.add(mergeStage(hiddenF32,tokens,deepstackNormWeight[i],deepstackNormBias[i],
                        deepstackFc1Weight[i],deepstackFc1Bias[i],deepstackFc2Weight[i],deepstackFc2Bias[i],
                        deepstackSize[i],deepstackNorm[i]));
                }
            }
        }
        float[][] mergedOut = mergeStage(hiddenF32,tokens,mergerNormWeight,mergerNormBias,mergerFc1Weight,mergerFc1Bias,mergerFc2Weight,mergerFc2Bias,outChannels,postNorm);
        CudaRuntime.free(patchesDev);
        CudaRuntime.free(patchesF16);
        CudaRuntime.free(positionF32);
        CudaRuntime.free(dCos);
        CudaRuntime.free(dSin);
        CudaRuntime.free(normed);
        CudaRuntime.free(normedF16);
        CudaRuntime.free(qkv);
        CudaRuntime.free(qkvF16);
        CudaRuntime.free(qF32);
        CudaRuntime.free(kF32);
        CudaRuntime.free(vF32);
        CudaRuntime.free(attentionOut);
        CudaRuntime.free(attentionOutF16);
        CudaRuntime.free(attnProjOut);
        CudaRuntime.free(mlpHiddenF32);
        CudaRuntime.free(mlpHiddenF16);
        CudaRuntime.free(hiddenF32);
        return new Object[]{mergedOut,deepstackOut};
    }catch(Throwable thrown){
        throw rethrow(thrown);
    }
}

/** spatial merge: groups of spatialMerge^2 adjacent tokens -> project to outputDim */
static float[][] mergeStage(long hiddenF32,int tokens,long normWeight,long normBias,long fc1Weight,long fc1Bias,long fc2Weight,long fc2Bias,int outChannels,boolean postNorm)throws Exception{
    int flat = hiddenSize;
    int groupSize = spatialMerge*spatialMerge;
    int groups = tokens/groupSize;

    long input = CudaVlm.allocate((long)groups*(flat*groupSize)*4);
    long source;
    long normBuffer;
    if(postNorm){
        CudaRuntime.launchKernel(CudaVlm.kernels.get(STRINGS[37]),CudaVlm.blocks(groups*(flat*groupSize)),1,1,256,1,1,0,0,
            CudaVlm.params(new Object[]{hiddenF32,input,flat,groupSize,groups}));
        long twoRowsF32 = CudaVlm.allocate((long)groups*(flat*groupSize)*4);
        CudaVlm.launchRows(STRINGS[41],groups,256,new Object[]{input,normWeight,normBias,twoRowsF32,flat*groupSize});
        source = twoRowsF32;
        normBuffer = twoRowsF32;
    }else{
        long rowsF32 = CudaVlm.allocate((long)tokens*flat*4);
        CudaVlm.launchRows(STRINGS[41],tokens,256,new Object[]{hiddenF32,normWeight,normBias,rowsF32,flat});
        CudaRuntime.launchKernel(CudaVlm.kernels.get(STRINGS[26]),CudaVlm.blocks(groups*(flat*groupSize)),1,1,256,1,1,0,0,
            CudaVlm.params(new Object[]{rowsF32,input,flat,groupSize,groups}));
        source = input;
        normBuffer = rowsF32;
    }
    long inputF16 = CudaVlm.allocate((long)groups*(flat*groupSize)*2);
    CudaVlm.launch(STRINGS[57],CudaVlm.blocks(groups*(flat*groupSize)),new Object[]{inputF16,source,groups*(flat*groupSize)});

    long hidden = CudaVlm.allocate((long)groups*outChannels*4);
    CudaVlm.linear(fc1Weight,inputF16,fc1Bias,hidden,groups,outChannels,flat*groupSize,1);
    CudaVlm.launch(STRINGS[47],CudaVlm.blocks(groups*outChannels),new Object[]{hidden,groups*outChannels});

    long hiddenF16 = CudaVlm.allocate((long)groups*outChannels*2);
    CudaVlm.launch(STRINGS[57],CudaVlm.blocks(groups*outChannels),new Object[]{hiddenF16,hidden,groups*outChannels});
    long outF32 = CudaVlm.allocate((long)groups*outputDim*4);
    CudaVlm.linear(fc2Weight,hiddenF16,fc2Bias,outF32,groups,outputDim,outChannels,1);
    float[] host = CudaVlm.download(outF32,groups*outputDim);
    float[][] result = new float[groups][outputDim];
    for(int i = 0;i<groups;i++)System.arraycopy(host,i*outputDim,result[i],0,outputDim);

    CudaRuntime.free(input);
    CudaRuntime.free(normBuffer);
    CudaRuntime.free(inputF16);
    CudaRuntime.free(hidden);
    CudaRuntime.free(hiddenF16);
    CudaRuntime.free(outF32);
    return result;
}

/** Bilinear interpolation of the learned position table with spatial-merge reorder. */
static float[][] interpolatePosition(int tt,int gh,int gw){
    int hidden = hiddenSize;
    int merge = spatialMerge;
    int totalPos = gh*gw;
    float[][] interpolated = new float[totalPos][hidden];
    for(int y = 0;y<gh;y++){
        float[] wy = interpolationWeights(y,gh);
        int y0 = (int)wy[0],y1 = (int)wy[1];
        float dy = wy[2];
        for(int x = 0;x<gw;x++){
            float[] wx = interpolationWeights(x,gw);
            int x0 = (int)wx[0],x1 = (int)wx[1];
            float dx = wx[2];
            float[] destination = interpolated[y*gw+x];
            float w00 = (1-dy)*(1-dx);
            float w01 = (1-dy)*dx;
            float w10 = dy*(1-dx);
            float w11 = dy*dx;
            float[] p00 = posTable[y0*gridSide+x0];
            float[] p01 = posTable[y0*gridSide+x1];
            float[] p10 = posTable[y1*gridSide+x0];
            float[] p11 = posTable[y1*gridSide+x1];
            for(int i = 0;i<hidden;i++){
                destination[i] = w00*p00[i]+w01*p01[i]+w10*p10[i]+w11*p11[i];
            }
        }
    }
    // spatial-merge reorder into the token order the merger consumes
    float[][] locationEmbedding = new float[totalPos][];
    int reorder = 0;
    for(int by = 0;by<gh/merge;by++){
        for(int bx = 0;bx<gw/merge;bx++){
            for(int my = 0;my<merge;my++){
                for(int mx = 0;mx<merge;mx++){
                    locationEmbedding[reorder++] = interpolated[(by*merge+my)*gw+(bx*merge+mx)];
                }
            }
        }
    }
    float[][] perFrame = locationEmbedding;
    float[][] result = new float[tt*perFrame.length][];
    for(int t = 0;t<tt;t++)System.arraycopy(perFrame,0,result,t*perFrame.length,perFrame.length);
    return result;
}

static float[] interpolationWeights(int run,int total){
    double position = total==1?0:(double)run*(gridSide-1)/(total-1);
    int low = (int)position;
    int high = Math.min(low+1,gridSide-1);
    return new float[]{low,high,(float)(position-low)};
}

/** 2D rotary tables: per merge-block (y,x) positions, height angles fill the first quarter
 * of each head row and width angles the second quarter, repeated for every frame */
static void fillRotaryTables(int tt,int gh,int gw,float[] cos,float[] sin){
    int merge = spatialMerge;
    int rotaryDim = headDim/2;
    float[] frequency = new float[rotaryDim/2];
    for(int i = 0;i<frequency.length;i++)frequency[i] = (float)(1.0/Math.pow(ropeTheta,2.0*i/rotaryDim));
    int position = 0;
    for(int by = 0;by<gh/merge;by++){
        for(int bx = 0;bx<gw/merge;bx++){
            for(int my = 0;my<merge;my++){
                for(int mx = 0;mx<merge;mx++){
                    int heightPos = by*merge+my;
                    int widthPos = bx*merge+mx;
                    for(int f = 0;f<frequency.length;f++){
                        float hc = (float)Math.cos(heightPos*frequency[f]);
                        float hs = (float)Math.sin(heightPos*frequency[f]);
                        float wc = (float)Math.cos(widthPos*frequency[f]);
                        float ws = (float)Math.sin(widthPos*frequency[f]);
                        for(int frame = 0;frame<tt;frame++){
                            int token = frame*gh*gw+position;
                            cos[token*headDim+f] = hc;
                            sin[token*headDim+f] = hs;
                            cos[token*headDim+frequency.length+f] = wc;
                            sin[token*headDim+frequency.length+f] = ws;
                        }
                    }
                    position++;
                }
            }
        }
    }
}

static int readInt(String key){
    return ((Number)model.getValue(Object.class,key)).intValue();
}
static float[] readFloats(String name){
    TensorEntry tensor = model.getTensor(name);
    int elementCount = Math.toIntExact(tensor.totalNumberOfElements());
    long address = tensorDataOffset+tensor.offset();
    float[] result = new float[elementCount];
    if(tensor.ggmlType()==GGMLType.F32){
        for(int i = 0;i<elementCount;i++)result[i] = mapped.get(FLOAT_LE,address+(long)i*4);
    }else if(tensor.ggmlType()==GGMLType.F16){
        for(int i = 0;i<elementCount;i++)result[i] = Float.float16ToFloat(mapped.get(SHORT_LE,address+(long)i*2));
    }else{
        throw new RuntimeException(STRINGS[23]+name+STRINGS[4]+tensor.ggmlType());
    }
    return result;
}
static float[][] reshape2d(float[] flat,int rows,int columns){
    float[][] result = new float[rows][columns];
    for(int row = 0;row<rows;row++)System.arraycopy(flat,row*columns,result[row],0,columns);
    return result;
}

@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)throws T{
    throw (T)thrown;
}

}
