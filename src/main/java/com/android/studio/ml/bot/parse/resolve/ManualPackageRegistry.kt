/*
 * Resolves a bare identifier to the fully qualified imports that could supply it, using a fixed
 * table of Compose, JUnit, Truth and kotlinx coroutines names. Three key-to-names maps are merged
 * when the object is initialized and inverted once by reverseMap into lookupMap, so each lookup is
 * a single hash lookup rather than a scan. lookup then turns every candidate key for the name into
 * an ImportData, while packages exposes the merged key set. All tables are read-only vals, so
 * nothing changes after initialization.
 */
package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.AndroidPluginServices

/**
 * A manually curated registry of packages we especially want to support.
 */
object ManualPackageRegistry: SimpleNameRegistry {
    /**
     * Keyed by package and valued by the simple names that package exports and that lookup should
     * resolve. Any name repeated inside a setOf literal collapses to one entry, so repeats do not
     * produce duplicate results.
     */
    private val androidxNames: Map<String, Set<String>> = mapOf(
        "androidx.compose.material3"  to setOf("DatePickerFormatter","rememberDateRangePickerState","Text","BottomAppBarDefaults","DrawerValue","LocalMinimumInteractiveComponentEnforcement","ButtonDefaults","CenterAlignedTopAppBar","SheetState","CircularProgressIndicator","SliderDefaults","AssistChip","rememberDrawerState","DismissibleDrawerSheet","FilledIconToggleButton","rememberTimePickerState","PlainTooltipState","IconToggleButtonColors","ShapeDefaults","TimePickerColors","DismissState","SliderColors","TextFieldDefaults","AlertDialogDefaults","MaterialTheme","ElevatedCard","NavigationBarDefaults","rememberBottomSheetScaffoldState","TriStateCheckbox","TooltipBoxScope","LargeFloatingActionButton","ModalDrawerSheet","TopAppBarScrollBehavior","InternalAtomicReference","DateRangePicker","Button","ElevatedAssistChip","Typography","TimePickerState","dynamicLightColorScheme","DatePicker","FilledIconButton","Checkbox","OutlinedIconToggleButton","SwipeToDismissDefaults","RadioButton","RichTooltipBox","BottomAppBar","MediumTopAppBar","FilledTonalIconButton","IconButtonDefaults","ChipElevation","DatePickerDefaults","PlainTooltipBox","rememberStandardBottomSheetState","SelectableChipColors","TimePicker","RadioButtonDefaults","RadioButtonColors","DropdownMenuItem","PermanentNavigationDrawer","CheckboxColors","DockedSearchBar","IconButtonColors","NavigationRail","SnackbarHost","NavigationRailItem","SearchBarColors","SnackbarDefaults","DrawerDefaults","rememberModalBottomSheetState","Divider","DividerDefaults","IconToggleButton","TextFieldColors","OutlinedButton","CardColors","SuggestionChipDefaults","ProgressIndicatorDefaults","ChipColors","DrawerState","NavigationBarItemColors","TopAppBarDefaults","AssistChipDefaults","OutlinedCard","ModalBottomSheet","Card","Surface","InputChipDefaults","NavigationDrawerItemDefaults","NavigationDrawerItem","LocalContentColor","ListItemDefaults","DatePickerState","OutlinedIconButton","NavigationBar","TopAppBar","FilledTonalIconToggleButton","FloatingActionButtonDefaults","ElevatedFilterChip","DateRangePickerState","RichTooltipState","FilterChipDefaults","ColorScheme","TooltipDefaults","LocalMinimumTouchTargetEnforcement","LargeTopAppBar","ListItemColors","NavigationRailItemColors","ButtonElevation","TimePickerDefaults","TabRow","TimeInput","SearchBarDefaults","ElevatedButton","FloatingActionButton","TimePickerLayoutType","Slider","TextButton","ModalNavigationDrawer","DismissValue","Snackbar","InputChip","Scaffold","Shapes","SwitchDefaults","SwitchColors","DatePickerColors","SheetValue","LocalAbsoluteTonalElevation","SnackbarVisuals","darkColorScheme","TopAppBarState","TopAppBarColors","BottomSheetScaffoldState","rememberTopAppBarState","SuggestionChip","DateRangePickerDefaults","rememberDatePickerState","SnackbarResult","TextField","MenuItemColors","DismissibleNavigationDrawer","RangeSlider","SmallTopAppBar","ExperimentalMaterial3Api","BadgeDefaults","PermanentDrawerSheet","ProvideTextStyle","SelectableChipElevation","ChipBorder","DropdownMenu","LinearProgressIndicator","BottomSheetDefaults","NavigationDrawerItemColors","ButtonColors","DatePickerDialog","ScaffoldDefaults","LocalTextStyle","DisplayMode","CardDefaults","SnackbarDuration","ListItem","RichTooltipColors","SliderPositions","BottomSheetScaffold","ExposedDropdownMenuBoxScope","NavigationRailItemDefaults","Icon","SmallFloatingActionButton","AlertDialog","ElevatedSuggestionChip","DismissDirection","SnackbarData","CardElevation","Tab","NavigationBarItemDefaults","rememberDismissState","LeadingIconTab","NavigationRailDefaults","IconButton","FilledTonalButton","Badge","dynamicDarkColorScheme","Switch","ExposedDropdownMenuDefaults","lightColorScheme","ScrollableTabRow","SnackbarHostState","MenuDefaults","ExtendedFloatingActionButton","TabRowDefaults","SelectableChipBorder","TabPosition","OutlinedTextField","SearchBar","ExposedDropdownMenuBox","FloatingActionButtonElevation","BadgedBox","CheckboxDefaults","FilterChip","FabPosition","SwipeToDismiss"),
        "androidx.compose.runtime"  to setOf("MonotonicFrameClock","ExperimentalComposeApi","ReadOnlyComposable","CheckResult","currentCompositeKeyHash","compositionLocalOf","movableContentWithReceiverOf","sourceInformationMarkerStart","ComposableInferredTarget","InternalComposeApi","ProvidableCompositionLocal","InternalComposeTracingApi","ComposableTarget","traceEventEnd","Stable","CompositionLocal","SkippableUpdater","Composition","key","RememberObserver","AtomicReference","rememberCompositionContext","ScopeUpdateScope","CompositionLocalContext","Recomposer","mutableStatesetOf","ComposeCompilerApi","DisallowComposableCalls","ExplicitGroupsComposable","withRunningRecomposer","DefaultMonotonicFrameClock","ComposeNode","NonRestartableComposable","staticCompositionLocalOf","currentComposer","neverEqualPolicy","rememberCoroutineScope","produceState","LaunchedEffect","Updater","Composer","mutableStateOf","CompositionLocalProvider","RecomposeScope","structuralEqualityPolicy","ComposableOpenTarget","ReusableContent","traceEventStart","derivedStateOf","withFrameNanos","collectAsState","NoLiveLiterals","SideEffect","StableMarker","toMutableStateMap","MovableContentState","Immutable","sourceInformation","ProduceStateScope","State","RecomposerInfo","BroadcastFrameClock","PausableMonotonicFrameClock","ComposeNodeLifecycleCallback","remember","CompositionContext","MovableContent","Composable","ReusableComposeNode","SnapshotMutationPolicy","CompositionLocalMap","currentCompositionLocalContext","mutableStateMapOf","MutableState","ProvidedValue","CompositionTracer","setValue","ComposableTargetMarker","rememberUpdatedState","TestOnly","cache","Applier","AbstractApplier","DisposableEffectResult","DisposableEffect","sourceInformationMarkerEnd","ControlledComposition","snapshotFlow","isTraceInProgress","currentRecomposeScope","DisposableEffectScope","movableContentOf","MovableContentStateReference","referentialEqualityPolicy","ReusableContentHost"),
    )
    /**
     * Some keys here are classes rather than packages (Assert, Truth). For them lookup yields a
     * member path such as org.junit.Assert.assertEquals, with "org.junit.Assert" passed as the
     * second ImportData argument.
     */
    private val unitTestPackages: Map<String, Set<String>> = mapOf(
        "org.junit" to setOf("Test"),
        "org.junit.runner" to setOf("RunWith"),
        "org.junit.Assert" to setOf("assertEquals", "assertTrue", "assertFalse", "assertNull",
                "assertNotNull", "assertNotEquals", "assertSame"),
        "com.google.common.truth.Truth" to setOf("assertThat"),
        )

    /**
     * A simple name may appear under several keys in this map. For example, toList is listed under
     * both channels and flow, and asCoroutineDispatcher under both the root package and android,
     * so lookup for either name returns two entries.
     */
    private val kotlinxPackages: Map<String, Set<String>> = mapOf(
        "kotlinx.coroutines" to setOf("asContextElement","asCoroutineDispatcher","asDeferred","asExecutor","asPromise","async","await","awaitAll","awaitAnimationFrame","awaitCancellation","cancel","cancelAndJoin","cancelChildren","cancelFutureOnCancellation","CancellableContinuation","CancellationException","CloseableCoroutineDispatcher","CompletableDeferred","CompletableJob","completeWith","CopyableThreadContextElement","CopyableThrowable","CoroutineDispatcher","CoroutineExceptionHandler","CoroutineName","CoroutineScope","coroutineScope","CoroutineStart","currentCoroutineContext","Deferred","delay","DelicateCoroutinesApi","Dispatchers","DisposableHandler","ensureActive","ensurePresent","ExecutorCoroutineDispatcher","ExperimentalCoroutinesApi","FlowPreview","GlobalScope","handleCoroutineException","InternalCoroutinesApi","invoke","isActive","isPresent","Job","job","joinAll","launch","MainCoroutineDispatcher","MainScope","newCoroutineContext","newFixedThreadPoolContext","newSingleThreadContext","NonCancellable","ObsoleteCoroutinesApi","plus","promise","runBlocking","runInterruptible","Runnable","SupervisorJob","supervisorScope","suspendCancellableCoroutine","ThreadContextElement","TimeoutCancellationException","withContext","withTimeout","withTimeoutOrNull","yield"),
        "kotlinx.coroutines.channels" to setOf("actor","ActorScope","awaitClose","broadcast","BroadcastChannel","BufferOverflow","Channel","ChannelIterator","ChannelResult","ClosedReceiveChannelException","ClosedSendChannelException","ConflatedBroadcastChannel","consume","consumeEach","getOrElse","onClosed","onFailure","onReceiveOrNull","onSuccess","produce","ProducerScope","ReceiveChannel","SendChannel","ticker","TickerMode","toList","trySendBlocking"),
        "kotlinx.coroutines.flow" to setOf("AbstractFlow","asFlow","asSharedFlow","asStateFlow","buffer","callbackFlow","cancellable","catch","channelFlow","collect","collectIndexed","collectLatest","combine","combineTransform","conflate","consumeAsFlow","count","debounce","distinctUntilChanged","distinctUntilChangedBy","drop","dropWhile","emitAll","emptyFlow","filter","filterIsInstance","filterNot","filterNotNull","first","firstOrNull","flatMapConcat","flatMapLatest","flatMapMerge","flatMapConcat","flattenMerge","Flow","flow","FlowCollector","flowOf","flowOn","fold","getAndUpdate","last","lastOrNull","launchIn","map","mapLatest","mapNotNull","merge","MutableSharedFlow","MutableStateFlow","onCompletion","onEach","onEmpty","onStart","onSubscription","produceIn","receiveAsFlow","reduce","retry","retryWhen","runningFold","runningReduce","sample","scan","SharedFlow","shareIn","SharingCommand","SharingStarted","single","singleOrNull","StateFlow","stateIn","take","takeWhile","toCollection","toList","toSet","transform","transformLatest","transformWhile","update","updateAndGet","WhileSubscribed","withIndex","zip"),
        "kotlinx.coroutines.intrinsics" to setOf("startCoroutineCancellable"),
        "kotlinx.coroutines.selects" to setOf("onTimeout","select","SelectBuilder","SelectClause0","SelectClause1","SelectClause2","selectUnbiased","whileSelect"),
        "kotlinx.coroutines.sync" to setOf("Mutex","Semaphore","withLock","withPermit"),
        "kotlinx.coroutines.android" to setOf("asCoroutineDispatcher","awaitFrame","HandlerDispatcher"),
    )

    /**
     * Inverts a one-to-many map: every element of each value becomes a key, and its set collects
     * all the original keys it appeared under. For example, {a to [x, y], b to [x]} becomes {x to
     * {a, b}, y to {a}}. Both the result's keys and each set's elements follow the iteration order
     * of the source map.
     */
    fun <T, K> Map<T, Iterable<K>>.reverseMap(): Map<K, Set<T>> {
        return buildMap<K, Set<T>> {
            // Inside buildMap, this is the map under construction, so the labeled receiver is
            // needed to iterate the source map instead.
            this@reverseMap.forEach { (packageName, simpleNames) ->
                simpleNames.forEach { simpleName ->
                    if (simpleName !in this) {
                        // The first sighting of a name starts a one-element set.
                        this[simpleName] = setOf(packageName)
                    } else {
                        // The !! cannot fail because the name was just found to be present. The +
                        // returns a new set that replaces the stored one rather than mutating it,
                        // and a key already in the set is not added twice.
                        this[simpleName] = this[simpleName]!! + packageName
                    }
                }
            }
        }
    }

    /**
     * Map + keeps the right-hand value when keys clash. The three tables share no keys, so all 13
     * entries (2 androidx, 4 test, 7 kotlinx) survive before inversion. The result is built once,
     * when the object is first touched.
     */
    private val lookupMap = (androidxNames + unitTestPackages + kotlinxPackages).reverseMap()

    /**
     * The merged key set is rebuilt separately from lookupMap but from the same three maps, so the
     * two stay consistent. It includes the class keys org.junit.Assert and
     * com.google.common.truth.Truth alongside true packages.
     */
    val packages = (androidxNames + unitTestPackages + kotlinxPackages).keys
    /**
     * Returns one ImportData per key that lists the name, in insertion order. For example,
     * asCoroutineDispatcher yields the kotlinx.coroutines entry before the
     * kotlinx.coroutines.android entry. Matching is exact and case-sensitive, and an unknown name
     * yields an empty list rather than null.
     */
    override fun lookup(name: String): List<AndroidPluginServices.ImportData> {
        return lookupMap[name]?.map {
            // The first argument is the qualified path and the second is the containing key. For
            // example, "Mutex" produces "kotlinx.coroutines.sync.Mutex" paired with
            // "kotlinx.coroutines.sync".
            AndroidPluginServices.ImportData("$it.$name", it, null)
        } ?: emptyList()
    }
}
