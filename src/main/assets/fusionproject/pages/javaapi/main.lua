-- Java API: prints the Android classes that code can import.
local classes = dofile("android.lua")
for _, name in ipairs(classes) do print(name) end
