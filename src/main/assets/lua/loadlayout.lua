-- loadlayout(layout): builds a view from a layout table, as AndroLua's loadlayout does:
-- { Class, attribute = value, ..., child layouts }. layout_width/layout_height take "match",
-- "wrap" or a size ("48dp", "100px"); other attributes call the view's setters (text="Hi" ->
-- setText, textSize="18sp" -> setTextSize(18), orientation="vertical"); id="name" makes a global.
local LayoutParams = luajava.bindClass("android.view.ViewGroup$LayoutParams")
local density = activity.getResources().getDisplayMetrics().density
local constants = { match = -1, fill = -1, wrap = -2, horizontal = 0, vertical = 1 }

local function value(v)
  if constants[v] then return constants[v] end
  local n, unit = tostring(v):match("^(%-?[%d%.]+)(%a*)$")
  if not n then return v end
  return (unit == "dp" or unit == "dip") and math.floor(n * density + 0.5) or tonumber(n)
end

local function loadlayout(t, env)
  env = env or _G
  local view = t[1].new(activity)
  view:setLayoutParams(LayoutParams.new(value(t.layout_width or "wrap"), value(t.layout_height or "wrap")))
  for k, v in pairs(t) do
    if k == "id" then
      env[v] = view
    elseif type(k) == "string" and not k:find("^layout_") then
      view["set" .. k:sub(1, 1):upper() .. k:sub(2)](view, value(v))
    elseif type(k) == "number" and k > 1 then
      view:addView(loadlayout(v, env))
    end
  end
  return view
end

return loadlayout
