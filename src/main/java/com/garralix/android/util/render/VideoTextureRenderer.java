/*
 * Takes decoded video frames from a SurfaceTexture bound to an external OES texture and draws each
 * one to the framebuffer. It copies that result into a 2D texture, runs it through a video filter
 * chain, draws any per-clip image layers, copies the result again and finishes with an automation
 * filter chain. loadProject turns the project JSON into filter maps, AutomationClip arrays and
 * TextureLayers. setProject, queueResize and refreshFilters add Runnables to pendingActions under
 * lock, and drawFrame runs them on the render thread before it animates parameters.
 * onFrameAvailable raises frameAvailable, and drawFrame renders only when that flag is set.
 * onSetup has to run before any frame, because it creates the buffers, the SurfaceTexture and the
 * program that drawFrame uses.
 */
package com.garralix.android.util.render;

import static com.garralix.android.common.AccessRoles.SHADER_FILTER;
import static com.garralix.android.common.AccessRoles.VENUE_FILTER;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.garralix.android.R;
import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.RawResourceReader;
import com.garralix.android.util.media.ExoPlayerWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsing and queueing happen on the caller's thread under lock, while every GL call happens in
 * onSetup, drawFrame, onTeardown or a queued action, which all run on the render thread.
 */
public class VideoTextureRenderer extends GlRenderThread implements
		SurfaceTexture.OnFrameAvailableListener {

	/**
	 * One automation entry from a clip, a video texture or a layer. It is active over startTime to
	 * endTime, and endTime is derived as startTime + duration, so startTime 1000 with duration 500
	 * gives endTime 1500.
	 */
	public static class AutomationClip {
		boolean enabled;
		String shaderId;
		long startTime;
		long endTime;
		long duration;
		List<ParameterAutomation> rangeChanges;
		List<ParameterAutomation> parameters;
		int clipIndex;

		/**
		 * Missing keys fall back to shaderId "" and times of 0. parameters and rangeChanges stay
		 * null when their arrays are absent, so readers must check them for null.
		 */
		public AutomationClip(JSONObject data, int clipIndex) {
			this.shaderId = data.optString("shaderId", "");
			this.startTime = data.optLong("startTime", 0);
			this.duration = data.optLong("duration", 0);
			this.endTime = startTime + duration;
			this.clipIndex = clipIndex;
			JSONArray parameters = data.optJSONArray("parameters");
			if (parameters != null) {
				// Entries in "parameters" hold start values only. Entries in "rangeChanges" are
				// parsed in range mode, which matches start values with end values.
				this.parameters= ParameterAutomation.parseAutomations(parameters, false);
			}
			JSONArray rangeChanges = data.optJSONArray("rangeChanges");
			if (rangeChanges != null) {
				this.rangeChanges= ParameterAutomation.parseAutomations(rangeChanges, true);
			}
		}
	}

	public static class ParameterAutomation {
		/**
		 * progress is first reshaped by the interpolator if one is set. A "float" parameter is
		 * interpolated linearly only when parentActive is set and both values are Float, so start
		 * 0.2, end 1.0 and progress 0.5 give 0.6. Otherwise the start value is applied.
		 */
		public void applyValue(long videoTime, long segmentTime, float progress, ShaderFilter filter, boolean parentActive) {
			if(interpolator != null) {
				progress = interpolator.getInterpolation(progress);
			}
			if ("float".equals(type)) {
				if (parentActive && startValue != null && endValue != null && startValue instanceof  Float && endValue instanceof Float) {
					float v = (Float) startValue;
					float value = (Float) endValue;
					// Equal endpoints skip the arithmetic, so the value is exactly the start value
					// whatever progress is.
					if(v == value) {
						value = v;
					} else {
						value =  v + ((value - v)* progress);
					}
					filter.setParameter(type, parameter, value);
				} else {
					if (startValue != null && startValue instanceof  Float) {
						filter.setParameter(type, parameter, (Float) startValue);
					}
				}
			} else if ("matrix4f".equals(type) || "floatArray".equals(type)) {
				// Array parameters are written element by element into the filter's current
				// float[] and then handed back through setParameter. Each pair's index comes
				// straight from JSON, so it must lie within that array.
				if(floatArrayValues != null) {
					ShaderFilter.Parameter param = filter.getParameter(parameter);
					if (param != null) {
						float[] values = (float[]) param.value;
						for (ValuePair p : floatArrayValues) {
							float value;
							if(parentActive) {
								float end = p.end;
								float start = p.start;
								if(end == start) {
									value = start;
								} else if(progress == 0) {
									value = start;
								} else {
									value = start + ((end - start)* progress);
								}
							} else {
								// An inactive parent holds every element at its start value.
								value = p.start;
							}
							values[p.index] = value;
						}
						filter.setParameter(type, parameter, values);
					}
				}
			}
		}

		/**
		 * The "type" of the range change this automation came from. The same string also chooses
		 * the interpolator.
		 */
		public String rangeType;
		public String type;
		public String parameter;

		/**
		 * startValue is a Float only for "float" parameters; parseValue leaves it null for array
		 * types. endValue is set only when a range change has both a start and an end for the
		 * parameter.
		 */
		public Object startValue;
		public Object endValue;

		/**
		 * Per-index start and end values for "matrix4f" and "floatArray" parameters. It is null
		 * when no pairs were parsed.
		 */
		public List<ValuePair> floatArrayValues;

		/**
		 * A null interpolator leaves progress linear.
		 */
		Interpolator interpolator;

		/**
		 * end keeps its default of 0 unless an end entry supplies a matching index.
		 */
		public static class ValuePair {
			int index;
			float start;
			float end;
		}

		public ParameterAutomation() {

		}

		/**
		 * Reads only type, parameter and "value". Pairs and end values are filled in by
		 * parseAutomations.
		 */
		public ParameterAutomation(JSONObject data, boolean isRangeChange) {
			this.type = data.optString("type");
			this.parameter = data.optString("parameter");
			this.startValue = parseValue(type, data, "value");
		}

		/**
		 * Plain mode makes one automation per entry, with its pairs as start values. Range mode
		 * makes one automation per "start" entry and then matches each "end" entry by parameter
		 * name. The two lookup maps span the whole array, so a later start for the same parameter
		 * replaces the earlier one for matching, and an end can pair with a start from an earlier
		 * step.
		 */
		static List<ParameterAutomation> parseAutomations(JSONArray rangeChanges, boolean isRangeChange) {
			List<ParameterAutomation> automationList = new ArrayList<>();
			ParameterAutomation parameterAutomation=null;
			Map<String, ParameterAutomation> startsByParameter = new HashMap<>();
			// Maps parameter name to pair index to pair, so an end pair can find the start pair
			// with the same index and set its end.
			Map<String, Map<Integer, ValuePair>> startPairsByParameter = new HashMap();
			int rangeChangeCount = rangeChanges.length();
			for (int j=0; j<rangeChangeCount; j++) {
				JSONObject step = rangeChanges.optJSONObject(j);
				if (!isRangeChange) {
					parameterAutomation = new ParameterAutomation(step, isRangeChange);
					JSONArray pairs = step.optJSONArray("pairs");
					if(pairs != null) {
						int len = pairs.length();
						if(len > 0) {
							for(int k=0; k<len; k++) {
								JSONObject pair = pairs.optJSONObject(k);
								if(pair != null) {
									ValuePair p = new ValuePair();
									p.index = pair.optInt("index", -1);
									p.start = (float) pair.optDouble("value", 0);
									if(parameterAutomation.floatArrayValues == null) {
										parameterAutomation.floatArrayValues = new ArrayList<ValuePair>();
									}
									parameterAutomation.floatArrayValues.add(p);
								}
							}
						}
					}
					automationList.add(parameterAutomation);
				} else {
					JSONArray jsonArrayStart = step.optJSONArray("start");
					JSONArray jsonArrayEnd = step.optJSONArray("end");
					String type = step.optString("type");
					if (jsonArrayStart != null) {
						// Processing Start
						int startLength = jsonArrayStart.length();
						for (int i = 0; i < startLength; i++) {
							JSONObject startStep = jsonArrayStart.optJSONObject(i);
							parameterAutomation = new ParameterAutomation(startStep, isRangeChange);
							parameterAutomation.rangeType = type;
							// For "accelerate", a positive acceleration gives
							// AccelerateInterpolator(factor), a negative one gives
							// DecelerateInterpolator(|factor|), and 0 leaves the interpolator
							// linear. For example, -2 gives DecelerateInterpolator(2). Unknown
							// types also stay linear.
							if("accelerate".equals(type)) {
								float factor = (float) step.optDouble("acceleration", 0);
								if(factor != 0) {
									if(factor > 0) {
										parameterAutomation.interpolator = new AccelerateInterpolator(factor);
									} else {
										parameterAutomation.interpolator = new DecelerateInterpolator(Math.abs(factor));
									}
								}
							} else if("anticipateOvershoot".equals(type)) {
								float tension = (float) step.optDouble("tension", 0);
								float extraTension = (float) step.optDouble("extraTension", 0);
								parameterAutomation.interpolator = new AnticipateOvershootInterpolator(tension, extraTension);
							} else if("anticipate".equals(type)) {
								float tension = (float) step.optDouble("tension", 0);
								parameterAutomation.interpolator = new AnticipateInterpolator(tension);
							} else if("bounce".equals(type)) {
								parameterAutomation.interpolator = new BounceInterpolator();
							} else if("accelerateDecelerate".equals(type)) {

								parameterAutomation.interpolator = new AccelerateDecelerateInterpolator();
							}


							JSONArray pairs = startStep.optJSONArray("pairs");
							if(pairs != null) {
								int len = pairs.length();
								if(len > 0) {
									for(int k=0; k<len; k++) {
										JSONObject pair = pairs.optJSONObject(k);
										if(pair != null) {
											ValuePair p = new ValuePair();
											p.index = pair.optInt("index", -1);
											p.start = (float) pair.optDouble("value", 0);
											// Start pairs are registered by index, so a repeated
											// index replaces the earlier pair in the map but both
											// stay in floatArrayValues.
											Map<Integer, ValuePair> map = startPairsByParameter.get(parameterAutomation.parameter);
											if(map == null) {
												map = new HashMap<>();
												startPairsByParameter.put(parameterAutomation.parameter, map);
											}
											map.put(p.index , p);

											if(parameterAutomation.floatArrayValues == null) {
												parameterAutomation.floatArrayValues = new ArrayList<ValuePair>();
											}
											parameterAutomation.floatArrayValues.add(p);
										}
									}
								}
							}
							// The last start entry for a parameter is the one that later end
							// entries attach to.
							startsByParameter.put(parameterAutomation.parameter, parameterAutomation);
							automationList.add(parameterAutomation);
						}
					}
					if (jsonArrayEnd != null) {
						//Processing End
						int endLength = jsonArrayEnd.length();
						for (int i = 0; i < endLength; i++) {
							JSONObject endStep = jsonArrayEnd.optJSONObject(i);

							// An end entry finds its start by the "parameter" name alone.
							parameterAutomation = startsByParameter.get(endStep.optString("parameter"));
							boolean hasStart = parameterAutomation != null;
							// An end with no start becomes its own automation. Its constructor
							// read the end entry's "value" as startValue, so it holds that value
							// rather than interpolating.
							if (!hasStart) {
								parameterAutomation = new ParameterAutomation(endStep, isRangeChange);
								parameterAutomation.rangeType = type;
								automationList.add(parameterAutomation);
							}

							JSONArray pairs = endStep.optJSONArray("pairs");
							if (pairs != null) {
								int len = pairs.length();
								if (len > 0) {
									for (int k = 0; k < len; k++) {
										JSONObject pair = pairs.optJSONObject(k);
										if (pair != null) {
											int index = pair.optInt("index", -1);
											float value = (float) pair.optDouble("value", 0);
											Map<Integer, ValuePair> map = startPairsByParameter.get(parameterAutomation.parameter);
											// With no start pairs for this parameter, the end
											// pair's value is stored as a start value on a new
											// pair. The element then holds that value.
											if (map == null) {
												ValuePair p = new ValuePair();
												p.index = index;
												p.start = value;
												map = new HashMap<>();
												startPairsByParameter.put(parameterAutomation.parameter, map);
												map.put(p.index, p);

												if (parameterAutomation.floatArrayValues == null) {
													parameterAutomation.floatArrayValues = new ArrayList<ValuePair>();
												}
												parameterAutomation.floatArrayValues.add(p);
											} else {
												// An end index with no start pair of the same index
												// is dropped.
												ValuePair startPair = map.get(index);
												if (startPair != null) {
													startPair.end = value;
												}
											}
										}
									}
								}
							}

							// endValue is parsed only for matched starts, using the end entry's
							// own "type".
							if (hasStart) {
								parameterAutomation.endValue = parseValue(endStep.optString("type"), endStep, "value");
							}
						}
					}
				}
			}
			return automationList;
		}

		/**
		 * A "float" value is read as a string with a default of "0", so a missing key gives 0f. A
		 * non-numeric string makes Float.valueOf throw NumberFormatException. Array types and
		 * unknown types return null.
		 */
		static Object parseValue(String type, JSONObject data, String key) {
			Object value=null;
			if("matrix4f".equals(type) || "floatArray".equals(type)) {
				// array values are taken from the "pairs" entries instead
			} else if("float".equals(type)) {
				String s = data.optString(key, "0");
				value = Float.valueOf(s);
			}
			return value;
		}
	}

	/**
	 * Read from raw resources once, when the class is initialised.
	 */
	private static final String sepiaShaderSource =
			RawResourceReader.readRawResource(R.raw.sepia_shader);

	private static final String bloomShaderSource =
			RawResourceReader.readRawResource(R.raw.bloom_shader);

	private static final String amaroShaderSource =
			RawResourceReader.readRawResource(R.raw.amaro_filter_shader);



	/**
	 * Called from onFrameAvailable while the renderer's monitor is held, so it must not block for
	 * long.
	 */
	public static interface FrameListener {
		void onFrame(SurfaceTexture st);
	}


	/**
	 * Called after each frame that drawFrame actually renders, outside the lock.
	 */
	public static interface RenderListener {
		void onRendered();
	}

	/**
	 * Called from initTexture once the SurfaceTexture exists, so it must be set before setup runs
	 * to receive the surface.
	 */
	public static interface SurfaceListener {
		void onSurfaceReady(SurfaceTexture st);
	}

	/**
	 * Rebuilt as whole new arrays by loadProject and read by drawFrame under lock.
	 */
	AutomationClip[] videoAutomations;
	AutomationClip[] filterAutomations;
	TextureLayer[] assetTextures;

	/**
	 * Index order for the quad's two triangles, which share the diagonal from 0 to 2.
	 */
	private static short[] drawIndices = { 0, 1, 2, 0, 2, 3 };

	FrameListener frameListener;

	private FloatBuffer texCoordBuffer;
	/**
	 * One texture name, generated in initTexture and bound as GL_TEXTURE_EXTERNAL_OES. It backs
	 * surfaceTexture.
	 */
	private int[] textureIds = new int[1];
	private SurfaceTexture surfaceTexture;

	/**
	 * Guarded by the renderer's own monitor. It is set by onFrameAvailable and cleared by
	 * drawFrame after updateTexImage.
	 */
	private boolean frameAvailable = false;

	ExoPlayerWrapper playback;

	private int vertexShader;

	private int fragmentShader;

	private int viewWidth;

	private int viewHeight;

	private int program;

	private FloatBuffer vertexBuffer;

	FloatBuffer outputVertexBuffer;

	FloatBuffer outputTexCoordBuffer;

	private ShortBuffer indexBuffer;

	private RenderListener renderListener;
	private SurfaceListener surfaceListener;

	/**
	 * Built lazily by getVideoFilterChain from videoFilters. Setting it to null forces a rebuild
	 * on the next call.
	 */
	GPUImageFilter videoFilterChain;

	/**
	 * Built lazily by getAutomationFilterChain from automationFilters and drawn last in each
	 * frame.
	 */
	GPUImageFilter automationFilterChain;

	private boolean sizeChanged = false;

	private Context context;
	private float[] transformMatrix;

	float playbackOffset = 0;

	/**
	 * Holds the androidCompatible project filters by id and is animated with videoAutomations.
	 * filterJsons keeps every built filter's JSON, whether compatible or not.
	 */
	HashMap<String, GPUImageFilter> videoFilters = new HashMap<String, GPUImageFilter>();
	public HashMap<String, JSONObject> filterJsons = new HashMap<String, JSONObject>();
	/**
	 * Holds one filter per shader id used by clip-level automations; it is animated with
	 * filterAutomations.
	 */
	HashMap<String, GPUImageFilter> automationFilters = new HashMap<String, GPUImageFilter>();

	/**
	 * Starts at -1, so the first rendered frame always counts as a clip change and resets the clip
	 * time.
	 */
	int currentClipIndex = -1;



	int clipCount;
	boolean clipChanged;

	int[] tempIds = new int[1];

	/**
	 * -1 until drawFrame stores the texture id returned by RenderUtils.loadTexture.
	 */
	int videoOutputTexture = -1;
	int filterOutputTexture;
	int[] outputIds = new int[1];
	/**
	 * Set whenever getVideoFilterChain builds a chain. While set, drawFrame writes
	 * RenderUtils.TEXTURE_FLIPPED into texCoordBuffer on every frame.
	 */
	boolean texCoordsDirty = false;

	Rotation rotation = Rotation.NORMAL;
	boolean flipHorizontal = false;
	boolean flipVertical = false;

	/**
	 * Guards pendingActions and the project state. Callers on other threads enqueue here, and
	 * drawFrame drains the queue while holding the same lock.
	 */
	private Object lock = new Object();
	private LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();


	HashMap<String, VideoEditorFragment.MediaAsset> assets = new HashMap<String, VideoEditorFragment.MediaAsset>();

	/**
	 * Milliseconds played in the current clip, summed from frame timestamp deltas and reset on
	 * clip change. clipTime is this value plus the latest delta.
	 */
	long accumulatedTime = 0;
	long clipTime=0;

	GPUImageFilter passthroughFilter = new ShaderFilter();
	IntBuffer pixelBuffer;

	/**
	 * setProject runs before start(), so the setup action is already queued when the render thread
	 * begins. pixelBuffer is sized at width*height*4 ints.
	 */
	public VideoTextureRenderer(Context context, Object surface, int width,
								int height, JSONObject project, HashMap<String, VideoEditorFragment.MediaAsset> assets) {
		super(surface, width, height);
		this.assets = assets;
		this.pixelBuffer = IntBuffer.allocate(width*height*4);
		this.context = context;
		this.transformMatrix = new float[16];
		this.setProject(project);
		this.start();
	}

	private JSONObject projectJson;

	private JSONArray clips;

	/**
	 * Does nothing for a null project. Otherwise it clears the previous maps and arrays, builds
	 * filters from "filters", and walks "clips" to collect clip, video-texture and layer
	 * automations. Only CPU-side objects are made here; the GL resources are created later on the
	 * render thread.
	 */
	private void loadProject(JSONObject project) {
		if (project != null) {
			videoFilters.clear();
			filterJsons.clear();
			automationFilters.clear();
			this.videoAutomations = null;
			this.filterAutomations = null;
			this.assetTextures = null;
			this.projectJson = project;
			this.clips = project.optJSONArray("clips");
			// Assumes "clips" is present; optJSONArray returns null when it is missing.
			this.clipCount = clips.length();
			JSONArray filters = project.optJSONArray("filters");
			if(filters != null) {
				int filterCount = filters.length();
				for(int i=0; i<filterCount; i++) {
					JSONObject filterJson = filters.optJSONObject(i);
					if(filterJson != null) {
						String id = filterJson.optString("id");
						String type = filterJson.optString("type");
						String code = filterJson.optString("code");
						ShaderFilter filterObj = null;
						// Venue filters get the project code directly. Shader filters become a
						// TransformFilter when the id is "transform", and otherwise pair their
						// code with the pass-through fragment source below.
						if (VENUE_FILTER.equals(type)) {
							filterObj = new ShaderFilter(code, filterJson, assets);
						} else if (SHADER_FILTER.equals(type)) {
							if ("transform".equals(id)) {
								code = filterJson.optString("code");
								filterObj = new TransformFilter(code, filterJson);
							} else {
								// A fragment shader that outputs the input texture unchanged.
								code = "varying highp vec2 textureCoordinate;\n" +
										" \n" +
										"uniform sampler2D inputImageTexture;\n" +
										" \n" +
										"void main()\n" +
										"{\n" +
										"     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
										"}";
								filterObj = new ShaderFilter(filterJson.optString("code"), code, filterJson, assets);
							}
						}
						if(filterObj != null) {
							this.filterJsons.put(id, filterJson);
							// Only filters flagged androidCompatible take part in the video chain,
							// though all of them stay resolvable through filterJsons.
							if(filterJson.optBoolean("androidCompatible")) {
								videoFilters.put(id, filterObj);
							}
						}
					}
				}
			}
			ArrayList<AutomationClip> videoAutomationList = new ArrayList<>();
			ArrayList<AutomationClip> automationList = new ArrayList<>();
			ArrayList<TextureLayer> textureList = new ArrayList<>();
			for(int i=0; i<clipCount; i++) {
				JSONObject clip = clips.optJSONObject(i);
				if(clip != null) {
					JSONArray automations = clip.optJSONArray("automations");
					if (automations != null) {
						int len = automations.length();
						for (int j = 0; j < len; j++) {
							JSONObject data = automations.optJSONObject(j);
							AutomationClip ac = new AutomationClip(data, i);

							// A clip automation is kept only if its shader is known and
							// androidCompatible. A fresh filter is made for each such automation,
							// but the map is keyed by filter id, so the last clip using an id
							// wins. setApplyDefaults(false) is applied to it.
							JSONObject filterJson = filterJsons.get(ac.shaderId);
							if(filterJson != null && filterJson.optBoolean("androidCompatible")) {
								automationList.add(ac);
								ShaderFilter filterObj = ShaderFilter.create(filterJson, assets);
								filterObj.setApplyDefaults(false);
								automationFilters.put(filterJson.optString("id"), filterObj);
							}
						}
					}

					JSONObject videoTexture = clip.optJSONObject("videoTexture");
					// Every clip is expected to have a "videoTexture" object.
					JSONArray videoAutomations = videoTexture.optJSONArray("automations");
					if(videoAutomations != null) {
						int len = videoAutomations.length();
						for(int j=0; j<len; j++) {
							JSONObject data = videoAutomations.optJSONObject(j);
							AutomationClip ac = new AutomationClip(data, i);
							videoAutomationList.add(ac);
						}
					}

					JSONArray textures = clip.optJSONArray("textures");
					if(textures != null) {
						int len = textures.length();
						for(int j=0; j<len; j++) {
							JSONObject textureData = textures.optJSONObject(j);
							if(textureData != null) {
								String type = textureData.optString("type");
								// Only layers of type "asset" are built, and any other layer type
								// is ignored.
								if("asset".equals(type)) {
									TextureLayer texture = new TextureLayer();
									HashMap<String, GPUImageFilter> textureFilters = new HashMap<>();
									JSONArray textureAutomations = textureData.optJSONArray("automations");

									if(textureAutomations != null) {
										List<AutomationClip> automationClipList = new ArrayList<AutomationClip>();
										int automationCount = textureAutomations.length();
										JSONObject texturefilterJson = null;
										ShaderFilter lastfilter = null;
										for (int k = 0; k < automationCount; k++) {
											JSONObject data = textureAutomations.optJSONObject(k);
											if(data != null) {
												AutomationClip ac = new AutomationClip(data, i);
												JSONObject filterJson = filterJsons.get(ac.shaderId);
												if(filterJson != null) {
                                                    // Non-venue filters are only kept as a fallback
                                                    // candidate, and each one overwrites the previous
                                                    // one. Compatible venue filters are added to the
                                                    // layer's filters straight away.
                                                    if(!VENUE_FILTER.equals(filterJson.optString("type"))) {
                                                        ShaderFilter filterObj = ShaderFilter.create(filterJson, assets);
                                                        filterObj.setApplyDefaults(false);
                                                        lastfilter = filterObj;
                                                        texturefilterJson = filterJson;
                                                    } else {
                                                        // This might be a venue filter - make sure its android compatible before enabling it
                                                        if(filterJson.optBoolean("androidCompatible")) {
                                                            // The venue filter's vertex stage comes from the
                                                            // project's "transform" filter when one exists, and
                                                            // from the built-in orthographic transform shader
                                                            // otherwise.
                                                            JSONObject transformJson = filterJsons.get("transform");
                                                            String transformCode = "";
                                                            if(transformJson != null) {
                                                                transformCode = transformJson.optString("code");
                                                            } else {
                                                                transformCode = " attribute vec4 position;\n" +
                                                                        " attribute vec4 inputTextureCoordinate;\n" +
                                                                        " uniform mat4 transformMatrix;\n" +
                                                                        " uniform mat4 orthographicMatrix;\n" +
                                                                        " varying vec2 textureCoordinate;\n" +
                                                                        " void main()\n" +
                                                                        " {\n" +
                                                                        "     gl_Position = transformMatrix * vec4(position.xyz, 1.0) * orthographicMatrix;\n" +
                                                                        "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                                                                        " }";
                                                            }
                                                            ShaderFilter filterObj = new VenueFilter(transformCode, filterJson.optString("code"), filterJson, transformJson, assets);
                                                            filterObj.setApplyDefaults(false);
                                                            textureFilters.put(filterJson.optString("id"), filterObj);
                                                        }
                                                    }
                                                }
												// The automation is kept even when its shader is
												// unknown or incompatible, so it is still animated
												// against the layer's filters.
												automationClipList.add(ac);
											}
										}
										// The fallback is used only when no venue filter was
										// added. For example, automations on shaders A and B,
										// neither of them a venue filter, leave only B's filter on
										// the layer.
										if(textureFilters.isEmpty() && lastfilter != null && texturefilterJson != null) {
											textureFilters.put(texturefilterJson.optString("id"), lastfilter);
										}
										texture.automations = automationClipList.toArray(new AutomationClip[automationClipList.size()]);
									}
									texture.filters = textureFilters;
									texture.clipIndex = i;
									texture.json = textureData;
									texture.width = textureData.optInt("width");
									texture.height = textureData.optInt("height");
									// Layer vertices are computed for the renderer's inherited
									// width and height, and texture coordinates come from
									// RenderUtils.
									texture.vertexBuffer = RenderUtils.layerVertices(null, texture, width, height);
									texture.texCoordBuffer = RenderUtils.textureCoordinates();
									try {
										String assetId = texture.json.optString("assetId");

										// A missing asset is reported to CrashReporter, and
										// continue skips the layer so it never reaches
										// textureList.
										if(assets.get(assetId) == null) {
											throw new RuntimeException("AssetID: " + assetId + " not found!");
										}
										texture.asset = assets.get(texture.json.optString("assetId"));

									} catch (Exception e) {
										CrashReporter.logException(e);
										continue;

									}


									textureList.add(texture);
								}
							}
						}
					}
				}
			}
			this.videoAutomations = videoAutomationList.toArray(new AutomationClip[videoAutomationList.size()]);
			this.filterAutomations = automationList.toArray(new AutomationClip[automationList.size()]);
            this.assetTextures = textureList.toArray(new TextureLayer[textureList.size()]);
			// Built eagerly here. setProject's queued action destroys and rebuilds it on the
			// render thread anyway.
			if(automationFilters != null && automationFilters.size() > 0) {
				this.automationFilterChain = new GPUImageFilterGroup(new ArrayList<GPUImageFilter>(automationFilters.values()));
			}
		}
	}

	public void setAssets(HashMap<String, VideoEditorFragment.MediaAsset> assets) {
		this.assets = assets;
	}

	/**
	 * Captures the old layers and automation chain, reloads the project under lock, then replaces
	 * every queued action with a single one. Any resize or refresh queued before this call is
	 * discarded. The queued action frees the old GL objects and builds, sizes and initialises the
	 * new chains on the render thread.
	 */
	public void setProject(final JSONObject project) {
		synchronized (lock) {
			final TextureLayer[] oldTextures = assetTextures;
			final GPUImageFilter oldAutomationChain = automationFilterChain;
			loadProject(project);
			pendingActions.clear();
			pendingActions.add(new Runnable() {
				@Override
				public void run() {
					// Runs on the GL thread: free the previous chains, then build and size the new ones
					if(oldTextures != null && oldTextures.length > 0) {
						for(TextureLayer layer : oldTextures) {
							if(layer.filterChain != null) {
								layer.filterChain.destroy();
							}
							if(layer.textureId != 0 && layer.textureId != -1) {
								GLES20.glDeleteTextures(1, new int[]{layer.textureId}, 0);
							}
						}
					}
					// Skips the old chain when it is the same object as the current one, so it is
					// not destroyed twice.
					if(oldAutomationChain != null && oldAutomationChain != VideoTextureRenderer.this.automationFilterChain) {
						oldAutomationChain.destroy();
					}
					// The chain loadProject just built has never been initialised. It is destroyed
					// and nulled, and the getter below builds a replacement.
					if(VideoTextureRenderer.this.getAutomationFilterChain() != null) {
						VideoTextureRenderer.this.getAutomationFilterChain().destroy();
					}
					// Nulling both chain fields makes the getters rebuild them from the freshly
					// loaded filter maps.
					VideoTextureRenderer.this.getVideoFilterChain().destroy();
					VideoTextureRenderer.this.videoFilterChain = null;
					VideoTextureRenderer.this.automationFilterChain = null;

					VideoTextureRenderer.this.getAutomationFilterChain();
					if(VideoTextureRenderer.this.assetTextures != null && VideoTextureRenderer.this.assetTextures.length > 0) {
						for (TextureLayer texture : VideoTextureRenderer.this.assetTextures) {
							int oldTextureId = texture.textureId;
	                        // Reloads the layer's texture from its asset. An old texture id is
	                        // deleted only when the load produced a different one.
	                        RenderUtils.loadLayerTexture(texture, texture.asset.getSource());
							if(oldTextureId != 0 && oldTextureId != -1 && oldTextureId != texture.textureId) {
								GLES20.glDeleteTextures(1, new int[]{oldTextureId}, 0);
							}
							if(texture.filterChain != null) {
								texture.filterChain.destroy();
							}
							// Only layers that have filters get a chain, and their vertices are
							// recomputed before the chain is sized and initialised.
							if(texture.filters.size() > 0) {
								texture.vertexBuffer = RenderUtils.layerVertices(texture.vertexBuffer, texture, width, height);
								GPUImageFilterGroup filterChain = new GPUImageFilterGroup(new ArrayList<GPUImageFilter>(texture.filters.values()));
								filterChain.onOutputSizeChanged(width, height);
								filterChain.ifNeedInit();
								texture.filterChain = filterChain;
							}
						}
					}
					// Output sizes are set before ifNeedInit, and coordinates are recomputed
					// between the two steps.
					VideoTextureRenderer.this.getVideoFilterChain().onOutputSizeChanged(VideoTextureRenderer.this.width, VideoTextureRenderer.this.height);
					if(VideoTextureRenderer.this.automationFilterChain != null) {
						VideoTextureRenderer.this.automationFilterChain.onOutputSizeChanged(VideoTextureRenderer.this.width, VideoTextureRenderer.this.height);
					}
					VideoTextureRenderer.this.updateCoordinates();
					VideoTextureRenderer.this.getVideoFilterChain().ifNeedInit();
					if(VideoTextureRenderer.this.automationFilterChain != null) {
						VideoTextureRenderer.this.automationFilterChain.ifNeedInit();
					}
				}
			});
		}
	}

	public void setFrameListener(FrameListener frameListener) {
		this.frameListener = frameListener;
	}



	/**
	 * Builds the program that draws the external video texture to a full quad. Compile failures
	 * are only logged through checkGlError, and a failed link only logs the info log.
	 */
	private void compileShaders() {
		vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		final String vertexSource = "attribute vec4 vPosition;\n"
				+ "attribute vec4 vTexCoordinate;\n" + "varying vec2 v_TexCoordinate;\n"
				+ "void main()\n" + "{\n" + "    gl_Position = vPosition;\n"
				+ "    v_TexCoordinate = vTexCoordinate.xy;\n" + "}";

		GLES20.glShaderSource(vertexShader, vertexSource);
		GLES20.glCompileShader(vertexShader);
		checkGlError("Vertex shader compile");

		// Samples the external (video) texture as is.
		fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		final String fragmentSource = "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;"
				+ "uniform samplerExternalOES texture;"
				+ "varying vec2 v_TexCoordinate;"
				+ "void main () {"
				+ "    vec4 color = texture2D(texture, v_TexCoordinate);"
				+ "    gl_FragColor = color;" + "}";

		GLES20.glShaderSource(fragmentShader, fragmentSource);
		GLES20.glCompileShader(fragmentShader);
		checkGlError("Pixel shader compile");

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		checkGlError("Shader program compile");

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String error = GLES20.glGetProgramInfoLog(program);
			Log.e("SurfaceTest", "Error while linking program:\n" + error);
		}
	}

	/**
	 * The buffers must be direct and in native byte order for glVertexAttribPointer, which takes 4
	 * bytes per float and 2 bytes per short.
	 */
	private void initBuffers() {
		// index buffer for the quad's two triangles
		ByteBuffer indexBytes = ByteBuffer.allocateDirect(
				// (# of indices * 2 bytes per short)
				drawIndices.length * 2);
		indexBytes.order(ByteOrder.nativeOrder());
		indexBuffer = indexBytes.asShortBuffer();
		indexBuffer.put(drawIndices);
		indexBuffer.position(0);

		// The vertex buffer.
		ByteBuffer vertexBytes = ByteBuffer.allocateDirect(GPUImageRenderer.CUBE.length * 4);
		vertexBytes.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexBytes.asFloatBuffer();
		vertexBuffer.put(GPUImageRenderer.CUBE);
		vertexBuffer.position(0);


		ByteBuffer outputVertexBytes = ByteBuffer.allocateDirect(GPUImageRenderer.CUBE.length * 4);
		outputVertexBytes.order(ByteOrder.nativeOrder());
		outputVertexBuffer = outputVertexBytes.asFloatBuffer();
		outputVertexBuffer.put(GPUImageRenderer.CUBE);
		outputVertexBuffer.position(0);
	}

	/**
	 * Also creates the SurfaceTexture, so it must run on the render thread after the context
	 * exists.
	 */
	private void initTexture(Context context) {
		ByteBuffer texCoordBytes = ByteBuffer
				.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4);
		texCoordBytes.order(ByteOrder.nativeOrder());

		texCoordBuffer = texCoordBytes.asFloatBuffer();
		texCoordBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
		texCoordBuffer.position(0);


		ByteBuffer outputTexCoordBytes = ByteBuffer
				.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4);
		outputTexCoordBytes.order(ByteOrder.nativeOrder());

		outputTexCoordBuffer = outputTexCoordBytes.asFloatBuffer();
		outputTexCoordBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
		outputTexCoordBuffer.position(0);



		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(1, textureIds, 0);
		checkGlError("Texture generate");

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
		checkGlError("Texture bind");

		// The decoder's frames reach this texture, and each arrival calls onFrameAvailable on this
		// renderer.
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(this);
		if (surfaceListener != null) {
			surfaceListener.onSurfaceReady(surfaceTexture);
		}
	}


	long lastFrameTime=0;
	@Override
	protected boolean drawFrame() {
		synchronized (this) {
			if (frameAvailable) {
				// updateTexImage must run on the thread that owns the GL context, and it latches
				// the newest decoded frame into textureIds[0].
				surfaceTexture.updateTexImage();
				frameAvailable = false;
			}
			else {
				return false;
			}
		}


		synchronized (lock) {
		long timeDelta = 0;
		// The delta is the change in presentation time converted from µs to ms, so going from
		// 1,000,000 to 1,033,333 µs gives 33 ms. The first frame has lastFrameTime 0 and adds
		// nothing.
		if(lastFrameTime > 0) {
			timeDelta = TimeUnit.MICROSECONDS.toMillis(playback.frameInfo.timeUs - lastFrameTime);
			accumulatedTime = accumulatedTime + timeDelta;
		}
		lastFrameTime = playback.frameInfo.timeUs;

		GLES20.glViewport(0, 0, width, height);

		GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		GLES20.glUseProgram(program);

		// Queued actions are run, and keyframes applied, only when playback is set and the project
		// has clips.
		if(playback != null && clipCount > 0) {
			synchronized (lock) {
				if(pendingActions.size() > 0) {
					while(!pendingActions.isEmpty()) {
						Runnable r = pendingActions.poll();
						r.run();
					}
				}
				long accumulatedTime = this.accumulatedTime;
				int preIndex = currentClipIndex;
				// The playback clip index is wrapped into range, so index 5 with 3 clips maps to
				// 2.
				currentClipIndex = playback.getClipIndex() % clipCount;
				clipChanged = preIndex != currentClipIndex;

				if(clipChanged) {
					this.accumulatedTime = 0L;
					 accumulatedTime = 0L;
				}

				// accumulatedTime already includes this frame's delta. For example, 467 ms before
				// the frame plus a 33 ms delta gives accumulatedTime 500 and clipTime 533, while a
				// clip change gives 0 and 33.
				clipTime = accumulatedTime + timeDelta;
				KeyframeAnimator.applyKeyframes(currentClipIndex, accumulatedTime, clipTime, clipChanged, videoFilters, videoAutomations);
			}
		}

		// Locations are looked up again on every frame from the program built in compileShaders.
		int textureUniformHandle = GLES20.glGetUniformLocation(program, "texture");
		int textureCoordinateHandle = GLES20.glGetAttribLocation(program, "vTexCoordinate");
		int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");

		vertexBuffer.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false,
				0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);

		if(texCoordsDirty){
			texCoordBuffer.put(RenderUtils.TEXTURE_FLIPPED);
			texCoordBuffer.position(0);
		}
		GLES20.glVertexAttribPointer(textureCoordinateHandle,
				2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);


		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
		GLES20.glUniform1i(textureUniformHandle, 0);
		// Draw the triangle

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);


		// Copies the rendered video frame from the framebuffer into the GL_TEXTURE_2D target, and
		// the video filter chain then reads it as input.
		videoOutputTexture  = RenderUtils.loadTexture((IntBuffer) null, width, height, videoOutputTexture);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);

        // getVideoFilterChain builds a chain when the field is null, so this branch runs whenever
        // a chain exists or can be built.
        if (videoFilterChain != null || getVideoFilterChain() != null) {
            videoFilterChain.onDraw(videoOutputTexture, vertexBuffer, texCoordBuffer);

        }


        if(assetTextures != null && assetTextures.length > 0) {
            for(TextureLayer texture : assetTextures) {
                // Layers are animated and drawn only for the clip now playing, on top of the video
                // chain's output.
                if(texture.clipIndex == currentClipIndex) {
                    if(texture.automations != null) {
                        KeyframeAnimator.applyKeyframes(currentClipIndex, accumulatedTime, clipTime, clipChanged, texture.filters, texture.automations, true);
                    }
                    if(texture.filterChain != null) {
                        texture.filterChain.onDraw(texture.textureId, texture.vertexBuffer, texture.texCoordBuffer);
                    }
                }
            }
        }

		// The second copy captures the filtered video together with its layers as the input to the
		// automation chain.
		filterOutputTexture  = RenderUtils.loadTexture((IntBuffer) null, width, height, videoOutputTexture);
		GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);


        if(filterAutomations != null && filterAutomations.length > 0) {
            KeyframeAnimator.applyKeyframes(currentClipIndex, accumulatedTime, clipTime, clipChanged, automationFilters, filterAutomations, false);
        }
        if(getAutomationFilterChain() != null) {
            getAutomationFilterChain().onDraw(filterOutputTexture, outputVertexBuffer, outputTexCoordBuffer);

        }
		}
		// Notified only for frames that reached this point, after the lock is released.
		if (renderListener != null) {
			renderListener.onRendered();
		}
		return true;
	}

	@Override
	protected void onSetup() {
		initBuffers();
		initTexture(context);
		compileShaders();
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);

        if(assetTextures != null && assetTextures.length > 0) {
            for (TextureLayer texture : assetTextures) {
                RenderUtils.loadLayerTexture(texture, texture.asset.getSource());
                if (texture.filters.size() > 0) {
                    GPUImageFilterGroup filterChain = new GPUImageFilterGroup(new ArrayList<GPUImageFilter>(texture.filters.values()));
                    filterChain.ifNeedInit();
                    texture.filterChain = filterChain;
                }
            }
        }
		getVideoFilterChain().ifNeedInit();

		if(getAutomationFilterChain() != null) {
			getAutomationFilterChain().ifNeedInit();
		}
		passthroughFilter.ifNeedInit();
	}

	@Override
	protected void onTeardown() {
		try {
			GLES20.glDeleteTextures(1, textureIds, 0);
			GLES20.glDeleteProgram(program);

			if (videoFilterChain != null) {
				getVideoFilterChain().destroy();
			}

			if (automationFilterChain != null) {
				automationFilterChain.destroy();
			}
            if (assetTextures != null && assetTextures.length > 0) {
                // Slots for layers without a valid texture stay 0. glDeleteTextures ignores the
                // name 0.
                int[] layerTextureIds = new int[assetTextures.length];
                int i = 0;
                for (TextureLayer texture : assetTextures) {
					if(texture.textureId != 0 && texture.textureId != -1) {
						layerTextureIds[i] = texture.textureId;
					}
                    if (texture.filterChain != null) {
                        texture.filterChain.destroy();
                    }
                    i++;
                }
                GLES20.glDeleteTextures(layerTextureIds.length, layerTextureIds, 0);
            }
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture.setOnFrameAvailableListener(null);
			}
		} catch (Exception ex) {
			CrashReporter.logException(ex);
		}
	}

	/**
	 * Stores the view size used by updateCoordinates. The chains are sized to the renderer's own
	 * width and height, while layer vertices use the width and height passed in. It issues GL
	 * calls, so queueResize is the entry point from other threads.
	 */
	public void resize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		this.sizeChanged = true;
		getVideoFilterChain().onOutputSizeChanged(this.width, this.height);
		if(getAutomationFilterChain() != null) {
			getAutomationFilterChain().onOutputSizeChanged(this.width, this.height);
		}
        if(assetTextures != null && assetTextures.length > 0) {
            for(TextureLayer texture : assetTextures) {
                texture.vertexBuffer = RenderUtils.layerVertices(texture.vertexBuffer, texture, width, height);
                if(texture.filterChain != null) {
                    texture.filterChain.onOutputSizeChanged(this.width, this.height);
                }
            }
        }
		updateCoordinates();
		passthroughFilter.onOutputSizeChanged(width, height);
	}

	/**
	 * Queued for the GL thread, because resize sets up the chains' framebuffers there.
	 */
	public void queueResize(final int width, final int height) {
		synchronized (lock) {
			pendingActions.add(new Runnable() {
				@Override
				public void run() {
					resize(width, height);
				}
			});
		}
	}



	/**
	 * Never returns null. When there are no automation filters it builds a plain GPUImageFilter,
	 * which passes its input through.
	 */
	public GPUImageFilter getAutomationFilterChain() {
		if(automationFilterChain == null) {
			if(this.automationFilters != null && !this.automationFilters.isEmpty()) {
				automationFilterChain = new GPUImageFilterGroup(new ArrayList<GPUImageFilter>(automationFilters.values()));
			} else {
				automationFilterChain = new GPUImageFilter();
			}
		}
		return automationFilterChain;
	}

	/**
	 * Never returns null, and it falls back to a plain GPUImageFilter when no compatible filters
	 * exist. Building a chain also sets texCoordsDirty.
	 */
	public GPUImageFilter getVideoFilterChain() {
		if (videoFilterChain == null) {
			GPUImageFilter filterChain;
			texCoordsDirty = true;
			if (videoFilters.size() > 0) {
				texCoordsDirty = true;
				filterChain = new GPUImageFilterGroup(new ArrayList<GPUImageFilter>(videoFilters.values()));
			} else {
				filterChain = new GPUImageFilter();
			}
			videoFilterChain = filterChain;
		}
		return videoFilterChain;
	}

	/**
	 * Passes the view size as both the video size and the view size, so unrotated output keeps the
	 * full quad. For example, 1080x1920 gives ratios of 1 and leaves CUBE unchanged.
	 */
	private void updateCoordinates() {
		computeCoordinates(vertexBuffer, texCoordBuffer, viewWidth, viewHeight, viewWidth, viewHeight);
	}

	/**
	 * Aspect-fits the output into the view. With 90° rotation and a 1080x1920 view, the output
	 * becomes 1920x1080, ratioMax is 1.778, imageHeightNew is 3413, ratioWidth is 1 and
	 * ratioHeight is 3.16, so x is scaled to about ±0.316 and y stays at ±1.
	 */
	private void computeCoordinates(FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
		float outputWidth = videoWidth;
		float outputHeight = videoHeight;
		if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
			outputWidth = videoHeight;
			outputHeight = videoWidth;
		}

		float widthRatio = outputWidth / viewWidth;
		float heightRatio = outputHeight / viewHeight;
		float ratioMax = Math.max(widthRatio, heightRatio);
		int imageWidthNew = Math.round(viewWidth * ratioMax);
		int imageHeightNew = Math.round(viewHeight * ratioMax);

		float ratioWidth = imageWidthNew / outputWidth;
		float ratioHeight = imageHeightNew / outputHeight;

		float[] textureCords = TextureRotationUtil.getRotation(rotation, flipVertical, flipHorizontal);
		float[] cube = {
				GPUImageRenderer.CUBE[0] / ratioHeight, GPUImageRenderer.CUBE[1] / ratioWidth,
				GPUImageRenderer.CUBE[2] / ratioHeight, GPUImageRenderer.CUBE[3] / ratioWidth,
				GPUImageRenderer.CUBE[4] / ratioHeight, GPUImageRenderer.CUBE[5] / ratioWidth,
				GPUImageRenderer.CUBE[6] / ratioHeight, GPUImageRenderer.CUBE[7] / ratioWidth,
		};

		vertexBuffer.clear();
		vertexBuffer.put(cube).position(0);
		texCoordBuffer.clear();
		texCoordBuffer.put(textureCords).position(0);
	}

	/**
	 * Loops until glGetError reports no error, because GL can queue several errors; each one is
	 * logged.
	 */
	public void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("VideoTextureRenderer",
					op + ": glError " + GLUtils.getEGLErrorString(error));
		}
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {
			frameAvailable = true;
			if (frameListener != null) {
				frameListener.onFrame(surfaceTexture);
			}
		}
	}

	public void setPlayback(ExoPlayerWrapper playback) {
		this.playback = playback;
	}

	public void setRenderListener(RenderListener renderListener) {
		this.renderListener = renderListener;
	}

	public void setSurfaceListener(SurfaceListener surfaceListener) {
		this.surfaceListener = surfaceListener;
	}

	/**
	 * Queues a reset of every ShaderFilter in the layer, video and automation chains. Each map is
	 * then re-animated at clip 0 and time 0, with clipChanged set.
	 */
	public void refreshFilters() {
		synchronized (lock) {
			pendingActions.add(new Runnable() {
				@Override
				public void run() {

					if (assetTextures != null && assetTextures.length > 0) {
						for (TextureLayer texture : assetTextures) {
							if (texture.filterChain != null) {
								releaseFilter(texture.filterChain);
							}

							KeyframeAnimator.applyKeyframes(0, 0, 0, true, texture.filters, texture.automations);
						}
					}

					if (videoFilterChain != null) {
						releaseFilter(videoFilterChain);

						KeyframeAnimator.applyKeyframes(0, 0, 0, true, videoFilters, videoAutomations, false);
					}

					if (automationFilterChain != null) {
						releaseFilter(automationFilterChain);

						KeyframeAnimator.applyKeyframes(0, 0, 0, true, automationFilters, filterAutomations);
					}
				}
			});
		}
	}

	/**
	 * Only ShaderFilters, given directly or inside a GPUImageFilterGroup, are handled. Anything else is left
	 * untouched.
	 */
	public void releaseFilter(GPUImageFilter filter) {
		// Only one level of a group is inspected, so ShaderFilters inside a nested group are not
		// reset.
		if (filter instanceof GPUImageFilterGroup) {
			GPUImageFilterGroup group = (GPUImageFilterGroup) filter;
			for (GPUImageFilter f : group.getFilters()) {
				if (f instanceof ShaderFilter) {
					ShaderFilter shaderFilter = (ShaderFilter) f;
					shaderFilter.reset();
				}
			}
		} else if (filter instanceof ShaderFilter) {
			ShaderFilter shaderFilter = (ShaderFilter) filter;
			shaderFilter.reset();
		}
	}
}
